package pl.talrirel.mkm.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.Logs;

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
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ConfigManager.getApiUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
                return response.toString("UTF-8");
            }
        } catch (IOException e) {
            Logs.e(TAG, method + " " + path + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
