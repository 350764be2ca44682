package pl.talrirel.mkm.utils.user;

import android.app.Activity;
import android.content.Intent;

import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.login.LoginActivity;

public class UserSession {

    /**
     * Removes the account and the stored user data, then opens the login screen.
     */
    public void logoutCurrentUser(Activity activity) {
        MKMAccountManager.removeUserAccount(activity);
        UserPreferences.clear(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
