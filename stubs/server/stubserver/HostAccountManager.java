package stubserver;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in: Robolectric's account manager lacks getAuthTokenByFeatures, which a device's
 * account manager answers with the token of the type's one account (or by adding an account). Nor
 * does it ask the app's authenticator for a token it has not cached, as a device's does.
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

    /** Robolectric's getAuthToken reads the token here too: one not cached is asked of the authenticator, and cached. */
    @Override
    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        if (token == null) {
            token = askAuthenticator(account, authTokenType);
            if (token != null) {
                setAuthToken(account, authTokenType, token);
            }
        }
        return token;
    }

    /** Binds the authenticator service the manifest declares and asks it, as the system does. */
    private String askAuthenticator(Account account, String authTokenType) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
        addAuthenticator(account.type);
        // The system's account manager, which this stands for, holds the permission the authenticator asks of its caller.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Bundle[] answer = new Bundle[1];
        try {
            Service service = (Service) Class.forName(declared.serviceInfo.name).getDeclaredConstructor().newInstance();
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext", ClassParameter.from(Context.class, app));
            IAccountAuthenticator.Stub.asInterface(service.onBind(intent)).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    answer[0] = result;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            }, account, authTokenType, new Bundle());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return answer[0] == null ? null : answer[0].getString(AccountManager.KEY_AUTHTOKEN);
    }
}
