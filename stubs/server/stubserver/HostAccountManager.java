package stubserver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Host stand-in: Robolectric's account manager lacks getAuthTokenByFeatures, which a device's
 * account manager answers with the token of the type's one account (or by adding an account).
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length == 0) {
            return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
        }
        return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
    }
}
