/*
 * onCreate picks one of three starts: the PIN screen in update mode, the main menu for an existing
 * account, or the email login. The fragment fields are filled only on the path that shows them, so
 * each button handler relies on its fragment having been shown. LoginTask and RecoverTask make the
 * UserApi calls in doInBackground and act on the result in onPostExecute. After a login the
 * account, the email, the device data and the FCM token are stored before the PIN screen appears.
 * recoverEmail holds the address between opening the recovery screen and sending it.
 */
package pl.talrirel.mkm.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import pl.talrirel.mkm.MKMActivity;
import pl.talrirel.mkm.MainMenuActivity;
import pl.talrirel.mkm.R;
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.notification.MKMFirebaseMessagingService;
import pl.talrirel.mkm.register.RegisterActivity;
import pl.talrirel.mkm.utils.Tools;
import pl.talrirel.mkm.utils.device.DeviceHelper;
import pl.talrirel.mkm.utils.user.UserPreferences;

/**
 * Launcher. Email login, then the PIN, then the main menu; with "UPDATE_PIN" only the PIN. A user
 * already signed in goes straight to the main menu.
 */
public class LoginActivity extends MKMActivity {

    private EmailLoginFragment emailLoginFragment;
    private CreatePinFragment createPinFragment;
    private RecoverNewPasswordFragment recoverNewPasswordFragment;
    private boolean updatePin;
    private String recoverEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // The extra defaults to false, so a plain launch never enters PIN-update mode.
        updatePin = getIntent().getBooleanExtra("UPDATE_PIN", false);

        if (updatePin) {
            createPinFragment = CreatePinFragment.newInstance();
            createPinFragment.setUpdate();
            // The PIN screen replaces the container without a back-stack entry, so Back leaves the
            // activity.
            show(createPinFragment, false);
        } else if (MKMAccountManager.getUserAccount(this) != null) {
            openMainMenu();
        } else {
            emailLoginFragment = EmailLoginFragment.newInstance();
            show(emailLoginFragment, false);
        }
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        } else {
            // commitNow cannot be combined with addToBackStack, so only the no-back-stack path
            // applies the fragment at once; the other path commits asynchronously.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        }
    }

    private void openMainMenu() {
        startActivity(new Intent(this, MainMenuActivity.class));
        // finish removes the login screen, so Back from the main menu does not return here.
        finish();
    }

    public void onLogin(View view) {
        // emailLoginFragment is set only when the email login was shown; the other two starts
        // leave it null.
        if (emailLoginFragment.verify()) {
            new LoginTask().execute(emailLoginFragment.getLogin(), emailLoginFragment.getPassword());
        }
    }

    public void onRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /** The new password is set for the email given on the login screen. */
    public void onForgotPassword(View view) {
        if (emailLoginFragment.verify()) {
            // The email is captured before the login fragment is replaced, because onRecover runs
            // after it is gone.
            recoverEmail = emailLoginFragment.getLogin();
            recoverNewPasswordFragment = RecoverNewPasswordFragment.newInstance();
            show(recoverNewPasswordFragment, true);
        }
    }

    public void onRecover(View view) {
        if (recoverNewPasswordFragment.verify()) {
            new RecoverTask().execute(recoverEmail, recoverNewPasswordFragment.getPassword());
        }
    }

    /** Skip (or Cancel) while both fields are empty; otherwise a valid pair is saved. */
    public void onPinOk(View view) {
        // When both PIN fields are empty nothing is saved; a filled pair that fails verify keeps
        // the user on the screen.
        if (!createPinFragment.isEmpty()) {
            if (!createPinFragment.verify()) {
                return;
            }
            createPinFragment.savePin();
        }
        if (updatePin) {
            finish();
        } else {
            openMainMenu();
        }
    }

    private void showError(UserApi.Status status, String message) {
        // Precedence: no connection first, then the server's own message, and the generic server
        // error only when the server sent none.
        if (status == UserApi.Status.NO_CONNECTION) {
            Tools.showAlertDialog(R.string.no_connection);
        } else if (message != null) {
            Tools.showAlertDialog(message);
        } else {
            Tools.showAlertDialog(R.string.server_error);
        }
    }

    private class LoginTask extends AsyncTask<String, Void, UserApi.Status> {
        private final UserApi userApi = new UserApi();
        private String email;
        private String password;

        @Override
        protected UserApi.Status doInBackground(String... data) {
            // The credentials are kept in fields because onPostExecute needs them to create the
            // account.
            email = data[0];
            password = data[1];
            return userApi.login(email, password, MKMFirebaseMessagingService.getFCMToken(LoginActivity.this));
        }

        @Override
        protected void onPostExecute(UserApi.Status status) {
            if (status != UserApi.Status.OK) {
                showError(status, userApi.message);
                return;
            }
            // The password is stored with the account because AuthenticatorService signs in again
            // with it whenever a token is missing.
            MKMAccountManager.addUserAccount(LoginActivity.this, email, password, userApi.token);
            UserPreferences.setUserEmail(LoginActivity.this, email);
            new DeviceHelper().generateDeviceData(LoginActivity.this);
            MKMFirebaseMessagingService.updateFCMToken(LoginActivity.this);
            createPinFragment = CreatePinFragment.newInstance();
            // The PIN screen replaces the email login without a back-stack entry, so Back cannot
            // return to the finished login.
            show(createPinFragment, false);
        }
    }

    private class RecoverTask extends AsyncTask<String, Void, UserApi.Status> {
        private final UserApi userApi = new UserApi();

        @Override
        protected UserApi.Status doInBackground(String... data) {
            return userApi.setPassword(data[0], data[1]);
        }

        @Override
        protected void onPostExecute(UserApi.Status status) {
            if (status != UserApi.Status.OK) {
                showError(status, userApi.message);
                return;
            }
            // The recovery screen was shown with a back-stack entry, so popping it brings back the
            // email login.
            getSupportFragmentManager().popBackStack();
            Tools.showAlertDialog(R.string.password_changed);
        }
    }
}
