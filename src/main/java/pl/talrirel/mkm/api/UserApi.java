/*
 * Wraps the user endpoints. Each public method builds a body map, or none, and goes through call,
 * which serializes it with Gson, sends it and parses any reply into one Response. call then copies
 * every reply field onto this object and sets status, so after a call the public fields describe
 * only that reply. The activities here make one instance per background task and read it in
 * onPostExecute.
 */
package pl.talrirel.mkm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.talrirel.mkm.database.Ticket;
import pl.talrirel.mkmparking.core.payment.model.Transaction;

/**
 * The user's calls: log in, register, set a new password, read and save the profile, list the
 * tickets and order more.
 */
public class UserApi {

    /** Set by login. */
    public String token;
    /** The server's explanation of an error. */
    public String message;
    /** Set by getProfile. */
    public EditForm editForm;
    /** Set by getTickets. */
    public ArrayList<Ticket> tickets;
    /** Set by order: what is to be paid. */
    public Transaction transaction;

    public Status status = Status.EMPTY;
    /**
     * This date pattern governs how dates in replies, such as a ticket's start and end, are
     * parsed, and how any dates in bodies are written.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public Status login(String email, String password, String pushToken) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("push_token", pushToken);
        // No token is sent, since logging in is what yields one; read it from the token field
        // afterwards.
        return call("POST", "users/login", null, body);
    }

    public Status register(RegistrationForm form) {
        return call("POST", "users", null, form.getValues());
    }

    public Status setPassword(String email, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        return call("POST", "users/password", null, body);
    }

    public Status getProfile(String token) {
        return call("GET", "users/me", token, null);
    }

    public Status saveProfile(String token, EditForm form) {
        return call("PUT", "users/me", token, form.getValues());
    }

    public Status getTickets(String token) {
        return call("GET", "users/me/tickets", token, null);
    }

    /**
     * Asks the server for a transaction for the picked tickets of a discount (0: cemetery); the
     * server sums their price.
     */
    public Status order(String token, int cityId, int discountId, List<GetTickets.Ticket> picked) {
        // Each picked ticket becomes an id and count pair. Example: tickets 4 and 9 picked once
        // each, with discount 2 in city 5, send city_id 5, discount_id 2 and tickets [{id 4, count
        // 1}, {id 9, count 1}].
        List<Map<String, Integer>> items = new ArrayList<>();
        for (GetTickets.Ticket ticket : picked) {
            Map<String, Integer> item = new HashMap<>();
            item.put("id", ticket.id);
            item.put("count", ticket.count);
            items.add(item);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("city_id", cityId);
        body.put("discount_id", discountId);
        body.put("tickets", items);
        return call("POST", "orders", token, body);
    }

    private Status call(String method, String path, String token, Map<String, Object> body) {
        // A null body sends no JSON, as for the GET calls.
        String response = Server.request(method, path, token, body == null ? null : gson.toJson(body));

        if (response == null) {
            status = Status.NO_CONNECTION;
        } else if (response.length() == 0) {
            status = Status.EMPTY;
        } else {
            try {
                Response parsed = gson.fromJson(response, Response.class);
                status = Status.fromCode(parsed.status);
                // Overwritten on every parsed reply, so a reply without a token sets it back to
                // null; read it straight after login.
                this.token = parsed.token;
                message = parsed.message;
                tickets = parsed.tickets;
                transaction = parsed.transaction;
                // Only a reply with a profile replaces editForm; all other replies keep the last
                // one.
                if (parsed.profile != null) {
                    editForm = new EditForm(parsed.profile);
                }
            } catch (JsonSyntaxException e) {
                // Not JSON, such as a proxy's error page.
                status = Status.EMPTY;
            }
        }

        return status;
    }

    private static class Response {
        @SerializedName("status")
        int status;

        @SerializedName("token")
        String token;

        @SerializedName("message")
        String message;

        @SerializedName("profile")
        Map<String, Object> profile;

        @SerializedName("tickets")
        ArrayList<Ticket> tickets;

        @SerializedName("transaction")
        Transaction transaction;
    }

    public enum Status {
        OK(1),
        ERROR(2),
        EMPTY(3),
        NO_CONNECTION(4),
        NO_TOKEN(5);

        /**
         * Unknown codes become EMPTY, so callers cannot tell them apart from an empty reply.
         */
        public static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }

            return Status.EMPTY;
        }

        private final int code;

        Status(int code) {
            this.code = code;
        }
    }
}
