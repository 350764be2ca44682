package pl.talrirel.mkmparking.core.data.api.parkings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import io.reactivex.Single;
import pl.talrirel.mkmparking.R;
import pl.talrirel.mkmparking.app.ParkingApp;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.PoolsResponse;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.TransactionResponse;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.VehiclesResponse;

/**
 * The parking and pool calls, at the API address ParkingApp was given, with the user's token.
 * Each call runs when its Single is subscribed; no connection ends it with an IOException.
 */
public class ParkingApi {

    private static final String TOKEN_TYPE = "full_access";

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public Single<VehiclesResponse> getVehicles() {
        return call("GET", "users/me/vehicles", null, VehiclesResponse.class);
    }

    public Single<VehiclesResponse> addVehicle(String plate) {
        return call("POST", "users/me/vehicles", gson.toJson(Collections.singletonMap("plate", plate)), VehiclesResponse.class);
    }

    public Single<VehiclesResponse> removeVehicle(String plate) throws IOException {
        return call("DELETE", "users/me/vehicles/" + URLEncoder.encode(plate, "UTF-8"), null, VehiclesResponse.class);
    }

    public Single<PoolsResponse> getPools() {
        return call("GET", "cities/" + ParkingApp.get().getCityId() + "/pools", null, PoolsResponse.class);
    }

    public Single<TransactionResponse> buyPoolTicket(int poolId) {
        return call("POST", "pools/" + poolId + "/orders", null, TransactionResponse.class);
    }

    /** Forgets the stored token, so the next call asks for a fresh one. */
    public static void invalidateToken(Context context) {
        String token = getToken(context);
        if (token != null) {
            AccountManager.get(context).invalidateAuthToken(context.getString(R.string.package_name), token);
        }
    }

    private static String getToken(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.package_name));
        return accounts.length == 0 ? null : AccountManager.get(context).peekAuthToken(accounts[0], TOKEN_TYPE);
    }

    private <T> Single<T> call(String method, String path, String body, Class<T> type) {
        return Single.fromCallable(() -> gson.fromJson(request(method, path, body), type));
    }

    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ParkingApp.get().getApiUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            String token = getToken(ParkingApp.get().getContext());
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
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
                return response.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
