/*
 * Each public method hands a method, path, optional JSON body and response class to call, which
 * wraps the work in a Single. On subscribe, request fetches the account's token through
 * AccountManager and sends the call via HttpClient. Gson then parses the answer with the set date
 * format. Paths are appended to ParkingApp's API address. invalidateToken, which ParkingApp calls
 * on InvalidTokenEvent, drops the cached token so the next request fetches a new one.
 */
package pl.talrirel.mkmparking.core.data.api.parkings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;

import io.reactivex.Single;
import pl.talrirel.mkmparking.R;
import pl.talrirel.mkmparking.app.ParkingApp;
import pl.talrirel.mkmparking.core.data.api.HttpClient;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.PoolsResponse;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.TransactionResponse;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.VehiclesResponse;

/**
 * The parking and pool calls, at the API address ParkingApp was given, with the user's token.
 * Each call runs when its Single is subscribed; no connection ends it with an IOException.
 */
public class ParkingApi {

    /**
     * The auth-token type used both for fetching and for invalidating, so the two must agree.
     */
    private static final String TOKEN_TYPE = "full_access";

    /**
     * Date fields in the responses are parsed with this pattern, for example day, month and year
     * followed by hours, minutes and seconds.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public Single<VehiclesResponse> getVehicles() {
        return call("GET", "users/me/vehicles", null, VehiclesResponse.class);
    }

    public Single<VehiclesResponse> addVehicle(String plate) {
        // The body is a one-key JSON object of the form {"plate": plate}.
        return call("POST", "users/me/vehicles", gson.toJson(Collections.singletonMap("plate", plate)), VehiclesResponse.class);
    }

    public Single<VehiclesResponse> removeVehicle(String plate) throws IOException {
        // The plate is URL-encoded into the path, so "KR 123" becomes "KR+123". The checked
        // exception of URLEncoder.encode is why this method declares IOException.
        return call("DELETE", "users/me/vehicles/" + URLEncoder.encode(plate, "UTF-8"), null, VehiclesResponse.class);
    }

    public Single<PoolsResponse> getPools() {
        // The city id is read when the method is called, so ParkingApp.init must already have run.
        return call("GET", "cities/" + ParkingApp.get().getCityId() + "/pools", null, PoolsResponse.class);
    }

    public Single<TransactionResponse> buyPoolTicket(int poolId) {
        // The pool id goes in the path and no body is sent.
        return call("POST", "pools/" + poolId + "/orders", null, TransactionResponse.class);
    }

    /** Forgets the stored token, so the next call asks for a fresh one. */
    public static void invalidateToken(Context context) {
        Account account = getAccount(context);
        // peekAuthToken reads only the cached token and never asks the authenticator.
        String token = account == null ? null : AccountManager.get(context).peekAuthToken(account, TOKEN_TYPE);
        if (token != null) {
            // Invalidation uses the account type from the package_name string, the same type
            // getAccount searches.
            AccountManager.get(context).invalidateAuthToken(context.getString(R.string.package_name), token);
        }
    }

    private static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.package_name));
        // Only the first account of the type is used, and null is returned when there is none.
        return accounts.length == 0 ? null : accounts[0];
    }

    private <T> Single<T> call(String method, String path, String body, Class<T> type) {
        // Nothing runs until subscription; any exception from the request or the parse becomes the
        // Single's error.
        return Single.fromCallable(() -> gson.fromJson(request(method, path, body), type));
    }

    /** Runs on the io scheduler: a token not stored is asked of the account's authenticator. */
    private String request(String method, String path, String body) throws Exception {
        Account account = getAccount(ParkingApp.get().getContext());
        // blockingGetAuthToken must not run on the main thread. With notifyAuthFailure true, if
        // the authenticator answers with an intent instead of a token, it posts a notification and
        // returns null. With no account or no token, the request goes out without an Authorization
        // header.
        String token = account == null ? null : AccountManager.get(ParkingApp.get().getContext()).blockingGetAuthToken(account, TOKEN_TYPE, true);
        // The path is appended to the API address as given, so the address must end with a slash.
        return HttpClient.request(ParkingApp.get().getApiUrl() + path, method, token, body);
    }
}
