/*
 * Loads a city's discounts with the user's token and maps the reply to a Status, leaving the
 * parsed list in discounts. A null token returns NO_TOKEN at once, with no request. No reply gives
 * NO_CONNECTION, and an empty body or one that is not JSON gives EMPTY.
 */
package pl.talrirel.mkm.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The ticket discounts of a city.
 */
public class GetTicketDiscounts {

    /**
     * Replaced only when a reply parses, so after a failed call it still holds the previous list,
     * or null. It is also null when the JSON has no discounts.
     */
    public List<Discount> discounts;

    public Status status = Status.EMPTY;
    private final Gson gson = new Gson();

    public Status get(String token, int cityId) {
        if (token == null) {
            return status = Status.NO_TOKEN;
        }
        String response = Server.request("GET", "cities/" + cityId + "/discounts", token, null);

        if (response == null) {
            status = Status.NO_CONNECTION;
        } else if (response.length() == 0) {
            status = Status.EMPTY;
        } else {
            try {
                Response parsed = gson.fromJson(response, Response.class);
                status = Status.fromCode(parsed.status);
                discounts = parsed.discounts;
            } catch (JsonSyntaxException e) {
                // Not JSON, such as a proxy's error page.
                status = Status.EMPTY;
            }
        }

        return status;
    }

    public static class Discount {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        /** Percent off the full price. */
        @SerializedName("value")
        public int value;
    }

    private static class Response {
        @SerializedName("status")
        int status;

        @SerializedName("discounts")
        List<Discount> discounts;
    }

    /**
     * Server codes 2 and 7 have no constant here, so fromCode turns them into EMPTY.
     */
    public enum Status {
        OK(1),
        EMPTY(3),
        NO_CONNECTION(4),
        NO_TOKEN(5),
        INVALID_CITY_ID(6),
        NO_USER(8),
        UNKNOWN_ERROR1(9),
        UNKNOWN_ERROR2(10),
        UNKNOWN_ERROR3(11);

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
