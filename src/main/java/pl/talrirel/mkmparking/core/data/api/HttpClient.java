/*
 * The client opens a connection, sets the method and timeouts, and adds an optional bearer header
 * and JSON body. It then reads the success or error stream according to the status code and
 * decodes it as UTF-8. The connection is disconnected on every path, including exceptions.
 */
package pl.talrirel.mkmparking.core.data.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP call to the app's server: the answer's text, "" when it sent none.
 */
public class HttpClient {

    /**
     * @param token sent as a bearer token when not null
     * @param body  JSON sent with the request when not null
     */
    public static String request(String url, String method, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Timeouts are in milliseconds: 10 seconds to connect and 20 seconds between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream, or no body can be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above are read from the error stream, so the server's error body is
            // returned as text instead of getInputStream throwing.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // getErrorStream can be null, which leaves the response empty; read returns -1 at
                // the end of the stream.
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
                // The bytes are collected first and decoded only at the end, so a multi-byte UTF-8
                // character split across buffers stays intact.
                return response.toString("UTF-8");
            }
        } finally {
            // Runs even when an exception is thrown.
            connection.disconnect();
        }
    }
}
