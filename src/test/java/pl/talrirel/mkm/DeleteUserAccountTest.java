/*
 * Checks that the account-deletion task reports each server outcome through the matching listener
 * callback, after its start and end callbacks. The delete helper records callback names into the
 * shared calls buffer, waits until three names are present, and returns the trace for an exact
 * comparison.
 */
package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.talrirel.mkm.user.DeleteUserAccount;
import pl.talrirel.mkm.user.DeleteUserAccountListener;

public class DeleteUserAccountTest extends AppTestCase {

    /**
     * Trace buffer shared by every callback of the current task; delete resets it so traces from
     * earlier calls never mix in.
     */
    private final StringBuilder calls = new StringBuilder();

    private String delete(String token) {
        calls.setLength(0);
        new DeleteUserAccount(new DeleteUserAccountListener() {
            @Override
            public void onTaskStart() {
                calls.append("start ");
            }

            @Override
            public void onTaskEnd() {
                calls.append("end ");
            }

            @Override
            public void onSuccess() {
                calls.append("success");
            }

            @Override
            public void onUnknownError() {
                calls.append("unknown");
            }

            @Override
            public void onInternetConnectionError() {
                calls.append("connection");
            }

            @Override
            public void onErrorMessage() {
                calls.append("server");
            }
        }).execute(token);
        // Outcome callbacks add no trailing space, and split drops trailing empty parts, so "start
        // " gives one part, "start end " gives two, and "start end success" gives three; the wait
        // ends only once an outcome has followed start and end.
        waitFor(() -> calls.toString().split(" ").length == 3);
        return calls.toString();
    }

    @Test
    public void outcomesMapToTheirCallbacks() {
        assertEquals("start end unknown", delete("unknown-token"));
        assertEquals("start end success", delete(logIn()));
        // With the server stopped, the last call cannot connect, so the connection callback is
        // expected instead of a server error.
        server.stop();
        server = null;
        assertEquals("start end connection", delete("any"));
    }
}
