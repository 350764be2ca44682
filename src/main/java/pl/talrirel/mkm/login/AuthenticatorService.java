/*
 * The system AccountManager binds to this service, and onBind hands it the binder of a fresh
 * Authenticator. addAccount answers with an intent that opens LoginActivity. getAuthToken signs in
 * again on the calling thread with UserApi.login, using the account's stored password and the FCM
 * token. It returns the new token, falls back to the login intent, or throws
 * NetworkErrorException, depending on the status. The remaining callbacks return fixed answers and
 * never reach the server.
 */
package pl.talrirel.mkm.login;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.notification.MKMFirebaseMessagingService;

/**
 * Declares the app's account type to the system. Adding an account sends the user to the login
 * screen. A missing token is fetched by signing in again with the account's stored password; only
 * when the server refuses it does the user go to the login screen.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new Authenticator, so it keeps no state from one bind to the next.
        return new Authenticator(this).getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        private Bundle login(AccountAuthenticatorResponse response) {
            Bundle bundle = new Bundle();
            // AccountManager starts the intent found under KEY_INTENT. The caller's response
            // travels with it as the KEY_ACCOUNT_AUTHENTICATOR_RESPONSE extra.
            bundle.putParcelable(AccountManager.KEY_INTENT, new Intent(context, LoginActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return login(response);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
                throws NetworkErrorException {
            UserApi userApi = new UserApi();
            // This is a blocking network call made on the thread AccountManager uses for the
            // authenticator. The password comes from the account as it was stored at sign-in.
            UserApi.Status status = userApi.login(account.name, AccountManager.get(context).getPassword(account),
                    MKMFirebaseMessagingService.getFCMToken(context));
            // ERROR sends the user to the login screen. Any other non-OK status, such as
            // NO_CONNECTION, becomes a NetworkErrorException carrying the status name.
            if (status == UserApi.Status.ERROR) {
                return login(response);
            } else if (status != UserApi.Status.OK) {
                throw new NetworkErrorException(status.toString());
            }
            // After an OK login the token is read from userApi and returned with the account's
            // name and type, the three keys AccountManager expects.
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, userApi.token);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Editing properties is refused outright, while confirmCredentials and
            // updateCredentials below just return null.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The label shown for a token type is the type string itself.
            return authTokenType;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            // Every feature query answers false, whatever features are asked for.
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
