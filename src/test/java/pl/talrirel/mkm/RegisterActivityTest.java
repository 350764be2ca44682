/*
 * Fills the registration form through the tagged views its form builder creates and checks what
 * saving does. filledForm produces a valid form, and the tests then break one field at a time and
 * expect a message for each. Another flow edits the profile from the main menu: it loads the
 * server's data, saves a change, and returns a result that the menu turns into a summary dialog.
 * Valid saves end with the activity finishing, and the server is then queried to confirm the
 * change.
 */
package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.register.RegisterActivity;

public class RegisterActivityTest extends AppTestCase {

    /**
     * Fields are found by tag, not by id. Focus is gained before and dropped after the text is
     * set, like a user typing and moving on; after this, a postal code entered as 71123 reads
     * 71-123.
     */
    private static void fill(Activity activity, String tag, String text) {
        EditText field = activity.getWindow().getDecorView().findViewWithTag(tag);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /**
     * Every value here passes the form's checks, and the gender matches the PESEL, so saving
     * succeeds unless a test changes a field.
     */
    private RegisterActivity filledForm(String email) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(activity, "UserDetails.email", email);
        fill(activity, "UserDetails.email_r", email);
        fill(activity, "User.password", "Haslo123");
        fill(activity, "User.confirm_password", "Haslo123");
        fill(activity, "User.login", "600300400");
        fill(activity, "UserDetails.pesel", "02070803628");
        fill(activity, "UserDetails.postal", "71123");
        ((RadioGroup) activity.getWindow().getDecorView().findViewWithTag("UserDetails.gender")).check(R.id.gender_k);
        ((CheckBox) activity.getWindow().getDecorView().findViewWithTag("User.consent")).performClick();
        return activity;
    }

    /**
     * Saves, waits for the given message and dismisses it, so the next save in the same test shows
     * a fresh dialog.
     */
    private void saveShows(RegisterActivity activity, int message) {
        activity.findViewById(R.id.save_button).performClick();
        waitForDialog(activity.getString(message));
        latestDialog().dismiss();
    }

    @Test
    public void registeredUserCanLogIn() {
        RegisterActivity activity = filledForm("anna@example.com");
        assertEquals("71-123", ((EditText) activity.getWindow().getDecorView().findViewWithTag("UserDetails.postal")).getText().toString());
        activity.findViewById(R.id.save_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(UserApi.Status.OK, new UserApi().login("anna@example.com", "Haslo123", "push"));
        // The female radio button is stored as the value K.
        assertEquals("K", activity.getForm().getValue("UserDetails.gender"));
    }

    @Test
    public void takenEmailShowsTheServersError() {
        RegisterActivity activity = filledForm(EMAIL);
        activity.findViewById(R.id.save_button).performClick();
        // The email is already registered, so the server's own message is shown.
        waitForDialog("Konto z tym adresem e-mail już istnieje.");
    }

    @Test
    public void formRulesPickTheFirstFault() {
        RegisterActivity activity = filledForm("anna@example.com");
        fill(activity, "User.login", "");
        saveShows(activity, R.string.fill_all_data);
        fill(activity, "User.login", "600300400");
        fill(activity, "UserDetails.email", "anna@example");
        saveShows(activity, R.string.email_invalid_format);
        fill(activity, "UserDetails.email", "ania@example.com");
        saveShows(activity, R.string.email_dont_match);
        fill(activity, "UserDetails.email", "anna@example.com");
        fill(activity, "User.password", "haslo123");
        saveShows(activity, R.string.unsecure_password);
        fill(activity, "User.password", "Haslo124");
        saveShows(activity, R.string.password_dont_match);
        fill(activity, "User.password", "Haslo123");
        fill(activity, "User.login", "60030040");
        saveShows(activity, R.string.invalid_phone);
        fill(activity, "User.login", "600300400");
        fill(activity, "UserDetails.postal", "7112");
        saveShows(activity, R.string.fill_all_data);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void peselMustMatchTheGenderAndConsentIsRequired() {
        RegisterActivity activity = filledForm("anna@example.com");
        ((RadioGroup) activity.getWindow().getDecorView().findViewWithTag("UserDetails.gender")).check(R.id.gender_m);
        saveShows(activity, R.string.invalid_pesel);
        ((RadioGroup) activity.getWindow().getDecorView().findViewWithTag("UserDetails.gender")).check(R.id.gender_k);

        CheckBox consent = activity.getWindow().getDecorView().findViewWithTag("User.consent");
        // A second click unticks the consent box; saving then asks for all data and tints the box
        // with the highlight color.
        consent.performClick();
        saveShows(activity, R.string.fill_all_data);
        assertEquals(ColorStateList.valueOf(activity.getColor(R.color.highlight)), consent.getButtonTintList());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editProfileSavesBackAndTheMainMenuSaysSo() {
        logIn();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) menu.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_edit_profile));
        // The edit item starts the profile screen for a result; that same intent starts the
        // activity below and is later returned to the menu.
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(MyProfileActivity.class.getName(), started.getComponent().getClassName());

        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class, started).setup().get();
        // The form fields exist only after the profile has loaded from the server.
        waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("UserDetails.postal") != null);
        settle();
        View decor = activity.getWindow().getDecorView();
        // The loaded postal code is shown formatted, and the repeated email is filled with the
        // account's email.
        assertEquals("70-001", ((EditText) decor.findViewWithTag("UserDetails.postal")).getText().toString());
        assertEquals(EMAIL, ((EditText) decor.findViewWithTag("UserDetails.email_r")).getText().toString());
        fill(activity, "User.login", "600999888");
        activity.findViewById(R.id.save_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        UserApi userApi = new UserApi();
        // A fresh profile request shows the changed login on the server.
        userApi.getProfile(pl.talrirel.mkm.api.MKMAccountManager.getAuthToken(menu));
        assertEquals("600999888", userApi.editForm.getValue("User.login"));

        // An OK result from the profile screen makes the menu show the edit summary.
        shadowOf(menu).receiveResult(started, Activity.RESULT_OK, null);
        waitForDialog(menu.getString(R.string.edit_summary_finalize_text));
    }
}
