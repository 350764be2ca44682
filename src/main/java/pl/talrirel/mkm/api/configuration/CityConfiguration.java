/*
 * Fetches one city's configuration from the server and records the outcome as a Status.
 * getConfiguration sends the request and maps the reply. A null reply becomes NO_CONNECTION, and
 * an empty or non-JSON body becomes EMPTY. Any other body goes to parseResponse, which sets status
 * from the reply's numeric code and stores configurationModel only when that code maps to OK.
 * Callers read configurationModel after an OK result. On any other outcome the field keeps
 * whatever value it held before.
 */
package pl.talrirel.mkm.api.configuration;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import pl.talrirel.mkm.api.Server;

public class CityConfiguration {

    public final static String TAG = CityConfiguration.class.getName();

    public ConfigurationModel configurationModel;

    public Status status = Status.EMPTY;
    private final Gson gson = new Gson();

    /**
     * Blocks on the network call, so it must run off the main thread. The returned value is also
     * left in the status field for later reads.
     */
    public Status getConfiguration(int cityId) {
        String response = Server.getRequest("cities/" + cityId + "/configs");

        if (response == null) {
            status = Status.NO_CONNECTION;
        } else if (response.length() == 0) {
            status = Status.EMPTY;
        } else {
            try {
                parseResponse(response);
            } catch (JsonSyntaxException e) {
                // Not JSON, such as a proxy's error page.
                status = Status.EMPTY;
            }
        }

        return status;
    }

    private void parseResponse(String response) {

        CityConfigurationModel cityConfigurationModel = gson.fromJson(response, CityConfigurationModel.class);
        // A code other than 1, 3 or 4 (for example 2) falls back to EMPTY through fromCode, so
        // configurationModel is not replaced.
        status = Status.fromCode(cityConfigurationModel.status);

        if (status != Status.OK) {
            Log.e(TAG, "Error code: " + status + "(" + status.code + ")");
            return;
        }

        this.configurationModel = cityConfigurationModel.configurationModel;

    }

    public enum Status {
        OK(1),
        EMPTY(3),
        NO_CONNECTION(4);

        private static final Status[] allValues = values();

        public static Status fromCode(int code) {
            for (Status status : allValues) {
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
