package pl.talrirel.mkm.api;

import java.io.IOException;

import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.Logs;
import pl.talrirel.mkmparking.core.data.api.HttpClient;

/**
 * Calls the app's server at ConfigManager.getApiUrl(). A call answers null when there is no
 * connection and "" when the server sent nothing.
 */
public class Server {

    private static final String TAG = Server.class.getName();

    public static String getRequest(String path) {
        return request("GET", path, null, null);
    }

    /**
     * @param token sent as a bearer token when not null
     * @param body  JSON sent with the request when not null
     */
    public static String request(String method, String path, String token, String body) {
        try {
            return HttpClient.request(ConfigManager.getApiUrl() + path, method, token, body);
        } catch (IOException e) {
            Logs.e(TAG, method + " " + path + ": " + e);
            return null;
        }
    }
}
