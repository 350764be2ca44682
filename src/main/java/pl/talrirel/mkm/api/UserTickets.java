package pl.talrirel.mkm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.talrirel.mkm.database.Ticket;
import pl.talrirel.mkmparking.core.payment.model.Transaction;

/**
 * The user's tickets, and the order that buys more.
 */
public class UserTickets {

    /** Set by get. */
    public ArrayList<Ticket> tickets;
    /** Set by order: what is to be paid. */
    public Transaction transaction;

    public Status status = Status.EMPTY;
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public Status get(String token) {
        return call("GET", "users/me/tickets", token, null);
    }

    /**
     * Asks the server for a transaction for the picked tickets of a discount (0: cemetery); the
     * server sums their price.
     */
    public Status order(String token, int cityId, int discountId, List<GetTickets.Ticket> picked) {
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
        return call("POST", "orders", token, gson.toJson(body));
    }

    private Status call(String method, String path, String token, String body) {
        if (token == null) {
            return status = Status.NO_TOKEN;
        }
        String response = Server.request(method, path, token, body);

        if (response == null) {
            status = Status.NO_CONNECTION;
        } else if (response.length() == 0) {
            status = Status.EMPTY;
        } else {
            Response parsed = gson.fromJson(response, Response.class);
            status = Status.fromCode(parsed.status);
            tickets = parsed.tickets;
            transaction = parsed.transaction;
        }

        return status;
    }

    private static class Response {
        @SerializedName("status")
        int status;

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
