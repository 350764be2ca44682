package pl.talrirel.mkm.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

import pl.talrirel.mkm.R;

/**
 * The user's account, of type R.string.package_name, with its token for type "full_access".
 */
public class MKMAccountManager {

    public static final String AUTH_TOKEN_TYPE = "full_access";

    public static void addUserAccount(Context context, String email, String password, String token) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(email, context.getString(R.string.package_name));
        accountManager.addAccountExplicitly(account, password, null);
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, token);
    }

    public static Account getUserAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.package_name));
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * The token, asked of the authenticator when none is stored; null when there is no account or
     * no token can be had. It may call the server, so not on the main thread.
     */
    public static String getAuthToken(Context context) {
        Account account = getUserAccount(context);
        try {
            return account == null ? null : AccountManager.get(context).blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            return null;
        }
    }

    public static void invalidateAuthToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(context.getString(R.string.package_name), token);
    }

    public static void removeUserAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(context.getString(R.string.package_name))) {
            accountManager.removeAccountExplicitly(account);
        }
    }
}
