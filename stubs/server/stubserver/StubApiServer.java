package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API server: a small working replacement, serving only the calls the app
 * makes. It loads the cities, users and parkings from stubs/server/data.json and keeps what the
 * calls change (users, tokens, orders, tickets, vehicles) in memory while it runs. Every answer is
 * JSON with a "status": 1 OK, 2 error (with a "message"), 5 unknown token, 6 unknown city,
 * 7 no tickets.
 */
public class StubApiServer {

    public static final int PORT = 18080;
    private static final Pattern CITY = Pattern.compile("/api/cities/(\\d+)/(configs|discounts|tickets|pools)");
    private static final Pattern VEHICLE = Pattern.compile("/api/users/me/vehicles/(.+)");
    private static final Pattern POOL_ORDER = Pattern.compile("/api/pools/(\\d+)/orders");

    private final JsonObject cities;
    private final JsonArray users;
    private final JsonArray parkings;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> orders = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final long startMillis = System.currentTimeMillis();
    private HttpServer server;
    private int nextId = 1000;

    public StubApiServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/data.json"), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            cities = data.getAsJsonObject("cities");
            users = data.getAsJsonArray("users");
            parkings = data.getAsJsonArray("parkings");
        }
    }

    public StubApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        synchronized (this) {
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonElement body = JsonParser.parseReader(reader);
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getQuery(), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        }
        byte[] bytes = (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, String path, String query, JsonObject body, String authorization) {
        String call = method + " " + path;
        Matcher matcher;
        if ((matcher = CITY.matcher(path)).matches()) {
            JsonObject city = cities.getAsJsonObject(matcher.group(1));
            if (city == null) {
                return status(6);
            }
            if (matcher.group(2).equals("configs")) {
                return answer("config", city.get("config"));
            }
            if (matcher.group(2).equals("pools")) {
                return answer("pools", city.get("pools"));
            }
            if (user(authorization) == null) {
                return status(5);
            }
            return matcher.group(2).equals("discounts") ? answer("discounts", city.get("discounts")) : tickets(city, query);
        }
        if (call.equals("POST /api/users/login")) {
            JsonObject user = findUser(text(body, "email"));
            if (user == null || !text(user, "User.password").equals(text(body, "password"))) {
                return error("Nieprawidłowy e-mail lub hasło.");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            user.addProperty("push_token", text(body, "push_token"));
            return answer("token", new Gson().toJsonTree(token));
        }
        if (call.equals("POST /api/users")) {
            if (findUser(text(body, "UserDetails.email")) != null) {
                return error("Konto z tym adresem e-mail już istnieje.");
            }
            body.add("vehicles", new JsonArray());
            users.add(body);
            return status(1);
        }
        if (call.equals("POST /api/users/password")) {
            JsonObject user = findUser(text(body, "email"));
            if (user == null) {
                return error("Nie ma konta z tym adresem e-mail.");
            }
            user.addProperty("User.password", text(body, "password"));
            return status(1);
        }
        if (call.equals("POST /api_przelewy24/mkmCallback")) {
            return paid(body);
        }
        JsonObject user = user(authorization);
        if (user == null) {
            return path.startsWith("/api/") ? status(5) : null;
        }
        if (call.equals("GET /api/users/me")) {
            JsonObject profile = user.deepCopy();
            for (String key : new String[]{"User.password", "User.confirm_password", "UserDetails.email_r", "User.consent", "vehicles", "tickets", "push_token"}) {
                profile.remove(key);
            }
            return answer("profile", profile);
        }
        if (call.equals("PUT /api/users/me")) {
            for (String key : body.keySet()) {
                if (!key.equals("UserDetails.email_r")) {
                    user.add(key, body.get(key));
                }
            }
            return status(1);
        }
        if (call.equals("DELETE /api/users/me")) {
            users.remove(user);
            tokens.values().removeIf(user::equals);
            return status(1);
        }
        if (call.equals("GET /api/users/me/tickets")) {
            return answer("tickets", user.has("tickets") ? user.get("tickets") : new JsonArray());
        }
        if (call.equals("POST /api/orders")) {
            return order(user, body);
        }
        if ((matcher = POOL_ORDER.matcher(path)).matches() && method.equals("POST")) {
            for (String cityId : cities.keySet()) {
                for (JsonElement pool : cities.getAsJsonObject(cityId).getAsJsonArray("pools")) {
                    if (pool.getAsJsonObject().get("id").getAsString().equals(matcher.group(1))) {
                        JsonObject item = pool.getAsJsonObject().deepCopy();
                        item.addProperty("price", item.get("season_ticket_price").getAsInt());
                        item.addProperty("season", true);
                        item.addProperty("count", 1);
                        JsonArray items = new JsonArray();
                        items.add(item);
                        return transaction(user, items);
                    }
                }
            }
            return error("Nie ma takiego basenu.");
        }
        if (call.equals("GET /api/users/me/vehicles")) {
            return vehicles(user);
        }
        if (call.equals("POST /api/users/me/vehicles")) {
            String plate = text(body, "plate").replace(" ", "").toUpperCase();
            if (plate.isEmpty()) {
                return error("Podaj numer rejestracyjny.");
            }
            if (!user.getAsJsonArray("vehicles").contains(new Gson().toJsonTree(plate))) {
                user.getAsJsonArray("vehicles").add(plate);
            }
            return vehicles(user);
        }
        if ((matcher = VEHICLE.matcher(path)).matches() && method.equals("DELETE")) {
            user.getAsJsonArray("vehicles").remove(new Gson().toJsonTree(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8)));
            return vehicles(user);
        }
        return null;
    }

    /** The tickets of a discount at its price: the full price less the discount's percent. */
    private JsonObject tickets(JsonObject city, String query) {
        int discountId = query != null && query.startsWith("discount=") ? Integer.parseInt(query.substring(9)) : 0;
        int percent = 0;
        for (JsonElement discount : city.getAsJsonArray("discounts")) {
            if (discount.getAsJsonObject().get("id").getAsInt() == discountId) {
                percent = discount.getAsJsonObject().get("value").getAsInt();
            }
        }
        JsonArray tickets = new JsonArray();
        for (JsonElement element : city.getAsJsonArray("tickets")) {
            JsonObject ticket = element.getAsJsonObject();
            if (ticket.getAsJsonArray("discounts").contains(new Gson().toJsonTree(discountId))) {
                JsonObject offered = ticket.deepCopy();
                offered.addProperty("price", Math.round(ticket.get("price").getAsInt() * (100 - percent) / 100.0));
                tickets.add(offered);
            }
        }
        return tickets.size() == 0 ? status(7) : answer("tickets", tickets);
    }

    /** An order of the tickets offered for the discount, at the server's prices. */
    private JsonObject order(JsonObject user, JsonObject body) {
        JsonObject city = cities.getAsJsonObject(text(body, "city_id"));
        if (city == null) {
            return status(6);
        }
        JsonObject offer = tickets(city, "discount=" + text(body, "discount_id"));
        JsonArray items = new JsonArray();
        for (JsonElement picked : body.getAsJsonArray("tickets")) {
            int count = picked.getAsJsonObject().get("count").getAsInt();
            for (JsonElement offered : offer.has("tickets") ? offer.getAsJsonArray("tickets") : new JsonArray()) {
                if (offered.getAsJsonObject().get("id").equals(picked.getAsJsonObject().get("id")) && count > 0) {
                    JsonObject item = offered.getAsJsonObject().deepCopy();
                    item.addProperty("count", count);
                    items.add(item);
                }
            }
        }
        return items.size() == 0 ? error("Nie wybrano biletu.") : transaction(user, items);
    }

    /** A pending order of the items and their total, to be paid through Przelewy24. */
    private JsonObject transaction(JsonObject user, JsonArray items) {
        int amount = 0;
        StringBuilder description = new StringBuilder();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            amount += item.get("price").getAsInt() * item.get("count").getAsInt();
            description.append(description.length() == 0 ? "" : ", ").append(item.get("count").getAsInt()).append(" x ").append(text(item, "name"));
        }
        JsonObject order = new JsonObject();
        order.add("items", items);
        order.addProperty("amount", amount);
        order.addProperty("email", text(user, "UserDetails.email"));
        int id = nextId++;
        orders.put(id, order);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", id);
        transaction.addProperty("amount", amount);
        transaction.addProperty("description", description.toString());
        return answer("transaction", transaction);
    }

    /** The payment service's notice: an order paid in full gives the user its tickets. */
    private JsonObject paid(JsonObject body) {
        JsonObject order = orders.get(Integer.parseInt(text(body, "sessionId")));
        if (order == null || order.has("paid") || order.get("amount").getAsInt() != body.get("amount").getAsInt()) {
            return error("Nieznana lub opłacona transakcja.");
        }
        order.addProperty("paid", true);
        JsonObject user = findUser(text(order, "email"));
        if (user == null) {
            return error("Nie ma takiego użytkownika.");
        }
        if (!user.has("tickets")) {
            user.add("tickets", new JsonArray());
        }
        long now = System.currentTimeMillis();
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            for (int i = 0; i < item.get("count").getAsInt(); i++) {
                JsonObject ticket = new JsonObject();
                ticket.addProperty("id", nextId++);
                ticket.addProperty("name", text(item, "name"));
                ticket.addProperty("date_start", dateFormat.format(new Date(now)));
                ticket.addProperty("date_end", dateFormat.format(new Date(now + item.get("minutes").getAsLong() * 60000)));
                ticket.addProperty("season", item.get("season").getAsBoolean());
                user.getAsJsonArray("tickets").add(ticket);
            }
        }
        return status(1);
    }

    /** The user's vehicles, each with the parking registered for its plate while it lasts. */
    private JsonObject vehicles(JsonObject user) {
        JsonArray vehicles = new JsonArray();
        for (JsonElement plate : user.getAsJsonArray("vehicles")) {
            JsonObject vehicle = new JsonObject();
            vehicle.add("plate", plate);
            for (JsonElement element : parkings) {
                JsonObject parking = element.getAsJsonObject();
                long end = startMillis + parking.get("minutes").getAsLong() * 60000;
                if (parking.get("plate").equals(plate) && end > System.currentTimeMillis()) {
                    vehicle.add("zone", parking.get("zone"));
                    vehicle.addProperty("parking_end", dateFormat.format(new Date(end)));
                }
            }
            vehicles.add(vehicle);
        }
        return answer("vehicles", vehicles);
    }

    private JsonObject findUser(String email) {
        for (JsonElement user : users) {
            if (text(user.getAsJsonObject(), "UserDetails.email").equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject user(String authorization) {
        return authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = status(2);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject answer(String key, JsonElement value) {
        JsonObject answer = status(1);
        answer.add(key, value);
        return answer;
    }
}
