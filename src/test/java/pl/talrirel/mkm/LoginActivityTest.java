/*
 * Drives the login screen through Robolectric against the server the base test case provides.
 * Credentials are typed into the form, a button is clicked, and the test waits for the next step
 * before checking stored account data, dialogs or the next started activity. The flows cover
 * sign-in followed by pin creation, a rejected password, an already signed-in user, a pin change,
 * password recovery and the registration link.
 */
package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.login.LoginActivity;
import pl.talrirel.mkm.register.RegisterActivity;
import pl.talrirel.mkm.utils.user.UserPreferences;

public class LoginActivityTest extends AppTestCase {

    /**
     * Replaces the whole text of the field with the given id; the view is looked up on each call,
     * so fields shown after a step are found too.
     */
    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds and starts the activity before typing, so the credential fields exist; every flow
     * that signs in or opens recovery or registration starts here.
     */
    private LoginActivity loginScreen(String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.login_email, EMAIL);
        type(activity, R.id.login_password, password);
        return activity;
    }

    @Test
    public void logInSetsUpTheAccountThenThePinThenOpensTheMainMenu() {
        LoginActivity activity = loginScreen(PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        // The pin fields appear only after the login request completes, so their presence marks
        // the end of the sign-in step.
        waitFor(() -> activity.findViewById(R.id.login_create_pin) != null);

        // Sign-in must have stored the token, the email and a device id hash before the pin step
        // is shown.
        assertNotNull(MKMAccountManager.getAuthToken(activity));
        assertEquals(EMAIL, UserPreferences.getUserEmail(activity));
        assertNotNull(activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("device_id_hash", null));

        Button ok = activity.findViewById(R.id.login_create_pin_ok);
        // While both pin fields are empty, the button reads skip.
        assertEquals(activity.getString(R.string.skip), ok.getText());
        // The checks run in order: mismatched pins are reported first, then a three-digit pin is
        // refused as invalid, and only four matching digits move on.
        type(activity, R.id.login_create_pin, "1234");
        type(activity, R.id.login_create_pin2, "1235");
        ok.performClick();
        waitForDialog(activity.getString(R.string.pin_dont_match));
        type(activity, R.id.login_create_pin, "123");
        type(activity, R.id.login_create_pin2, "123");
        ok.performClick();
        waitForDialog(activity.getString(R.string.invalid_pin));
        type(activity, R.id.login_create_pin, "1234");
        type(activity, R.id.login_create_pin2, "1234");
        ok.performClick();

        // The stored pin differs from the typed digits, so it is transformed before saving; the
        // expected text is fixed for the pin 1234.
        assertEquals(MainMenuActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("7110eda4d09e062aa5e4a390b0a572ac0d2c0220",
                activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("pin", null));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        // The password does not match the server's, so the dialog shows the server's own message
        // and no account is created.
        LoginActivity activity = loginScreen("Zle12345");
        activity.findViewById(R.id.login_button).performClick();
        waitForDialog("Nieprawidłowy e-mail lub hasło.");
        assertNull(MKMAccountManager.getUserAccount(activity));
    }

    @Test
    public void signedInUserGoesStraightToTheMainMenu() {
        logIn();
        // With an account already present, the screen opens the main menu at once and finishes
        // itself.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainMenuActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePinShowsOnlyThePin() {
        logIn();
        // UPDATE_PIN shows only the pin step, labels the button cancel, and after saving finishes
        // without opening another screen.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("UPDATE_PIN", true)).setup().get();
        Button ok = activity.findViewById(R.id.login_create_pin_ok);
        assertEquals(activity.getString(R.string.cancel), ok.getText());
        type(activity, R.id.login_create_pin, "4321");
        type(activity, R.id.login_create_pin2, "4321");
        ok.performClick();
        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
        assertNotNull(activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("pin", null));
    }

    @Test
    public void forgottenPasswordSetsANewOne() {
        LoginActivity activity = loginScreen("");
        activity.findViewById(R.id.login_forgot_password).performClick();
        // settle lets the recovery form replace the login form before its fields are looked up.
        settle();
        type(activity, R.id.recover_new_password, "Nowe1234");
        // The two entries differ by one trailing digit, so the mismatch message is expected before
        // any strength rule applies.
        type(activity, R.id.recover_new_password2, "Nowe12345");
        activity.findViewById(R.id.recover_button).performClick();
        waitForDialog(activity.getString(R.string.password_dont_match));
        // The entries now match but have no capital letter, so the failure moves to the password
        // strength rule.
        type(activity, R.id.recover_new_password, "nowe1234");
        type(activity, R.id.recover_new_password2, "nowe1234");
        activity.findViewById(R.id.recover_button).performClick();
        waitForDialog(activity.getString(R.string.unsecure_password));
        type(activity, R.id.recover_new_password, "Nowe1234");
        type(activity, R.id.recover_new_password2, "Nowe1234");
        activity.findViewById(R.id.recover_button).performClick();
        waitForDialog(activity.getString(R.string.password_changed));

        // The server now accepts only the new password, so the change reached it.
        assertEquals(UserApi.Status.OK, new UserApi().login(EMAIL, "Nowe1234", "push"));
        assertEquals(UserApi.Status.ERROR, new UserApi().login(EMAIL, PASSWORD, "push"));
    }

    @Test
    public void registerLinkOpensRegistration() {
        LoginActivity activity = loginScreen("");
        activity.findViewById(R.id.login_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
