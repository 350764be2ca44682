/*
 * Sends a DELETE for the current user with the given token and turns the answer into a Status. A
 * null reply means no connection, an empty or non-JSON reply is EMPTY, and otherwise the JSON
 * status code decides. The outcome is also kept in the status field.
 */
package pl.talrirel.mkm.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Deletes the signed-in user's account on the server.
 */
public class DeleteAccount {

    public Status status = Status.EMPTY;
    private final Gson gson = new Gson();

    public Status delete(String token) {
        String response = Server.request("DELETE", "users/me", token, null);

        if (response == null) {
            status = Status.NO_CONNECTION;
        } else if (response.length() == 0) {
            status = Status.EMPTY;
        } else {
            try {
                status = Status.fromCode(gson.fromJson(response, Response.class).status);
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
    }

    public enum Status {
        OK(1),
        ERROR(2),
        EMPTY(3),
        NO_CONNECTION(4),
        NO_TOKEN(5);

        /**
         * Searches the values in order by server code. An unknown code, such as 7, maps to EMPTY
         * instead of failing.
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
