/*
 * Loads the tickets a city offers for one discount and maps the reply to a Status, with the list
 * in tickets. For example, city 5 and discount 0 request cities/5/tickets?discount=0. A null token
 * gives NO_TOKEN without a request; no reply gives NO_CONNECTION, and an empty or non-JSON reply
 * gives EMPTY. The Ticket objects also serve as order items: BuyTicketActivity sets count on them
 * and UserApi.order sends id and count.
 */
package pl.talrirel.mkm.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The tickets a city sells for a discount (0: the cemetery entrance tickets).
 */
public class GetTickets {

    /**
     * Left unchanged when the call fails before parsing, and null if the reply has no tickets.
     */
    public List<Ticket> tickets;

    public Status status = Status.EMPTY;
    private final Gson gson = new Gson();

    public Status get(String token, int discountId, int cityId) {
        if (token == null) {
            return status = Status.NO_TOKEN;
        }
        String response = Server.request("GET", "cities/" + cityId + "/tickets?discount=" + discountId, token, null);

        if (response == null) {
            status = Status.NO_CONNECTION;
        } else if (response.length() == 0) {
            status = Status.EMPTY;
        } else {
            try {
                Response parsed = gson.fromJson(response, Response.class);
                status = Status.fromCode(parsed.status);
                tickets = parsed.tickets;
            } catch (JsonSyntaxException e) {
                // Not JSON, such as a proxy's error page.
                status = Status.EMPTY;
            }
        }

        return status;
    }

    public static class Ticket {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("explanations")
        public String explanations;

        /** Price in hundredths of a złoty. */
        @SerializedName("price")
        public int price;

        /**
         * One season ticket in an order makes BuyTicketActivity report a season purchase.
         */
        @SerializedName("season")
        public boolean season;

        /** How many the user picked; sent with the order. */
        @SerializedName("count")
        public int count;
    }

    private static class Response {
        @SerializedName("status")
        int status;

        @SerializedName("tickets")
        List<Ticket> tickets;
    }

    /**
     * Codes 8, 9 and 11 have no constant here and become EMPTY, like any other unknown code.
     */
    public enum Status {
        OK(1),
        UNKNOWN_ERROR1(2),
        EMPTY(3),
        NO_CONNECTION(4),
        NO_TOKEN(5),
        INVALID_CITY_ID(6),
        NO_TICKETS(7),
        UNKNOWN_ERROR2(10),
        INVALID_TOKEN(12);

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
