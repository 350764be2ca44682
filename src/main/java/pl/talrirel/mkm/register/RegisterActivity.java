/*
 * onCreate shows the save button and calls load. By default load sets the register title, creates
 * the RegistrationForm and shows the full form page. onSave clears focus and then runs SaveTask if
 * the page verifies. SaveTask calls save in the background and then dispatches the status to
 * onSaved or an alert. load, save and onSaved are protected steps of this sequence, and showPage's
 * flag selects the page variant.
 */
package pl.talrirel.mkm.register;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import pl.talrirel.mkm.MKMActivity;
import pl.talrirel.mkm.R;
import pl.talrirel.mkm.api.EditForm;
import pl.talrirel.mkm.api.RegistrationForm;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.utils.Tools;

/**
 * Hosts the form page. Registering: the page is bound to a RegistrationForm, and a verified form
 * registers the user and returns to the login screen.
 */
public class RegisterActivity extends MKMActivity {

    protected RegistrationForm form;
    protected EditForm editForm;
    protected FormPageFragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // The save button is hidden by default in the shared container layout and is shown here.
        findViewById(R.id.save_button).setVisibility(View.VISIBLE);
        load();
    }

    protected void load() {
        setTitle(R.string.register);
        form = new RegistrationForm();
        // false keeps the register-only password and consent fields on the page.
        showPage(false);
    }

    protected void showPage(boolean updateProfile) {
        page = FormPageFragment.newInstance(updateProfile);
        // commitNow puts the page in place at once, so page is usable as soon as load returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commitNow();
    }

    public RegistrationForm getForm() {
        return form;
    }

    public EditForm getEditForm() {
        return editForm;
    }

    public void onSave(View view) {
        // The focused field writes its value when it loses focus.
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        // page is null until showPage has run.
        if (page != null && page.verify()) {
            new SaveTask().execute();
        }
    }

    /**
     * Runs inside SaveTask.doInBackground, so it may block on the network.
     */
    protected UserApi.Status save(UserApi userApi) {
        return userApi.register(form);
    }

    protected void onSaved() {
        finish();
    }

    private class SaveTask extends AsyncTask<Void, Void, UserApi.Status> {
        private final UserApi userApi = new UserApi();

        @Override
        protected UserApi.Status doInBackground(Void... voids) {
            return save(userApi);
        }

        @Override
        protected void onPostExecute(UserApi.Status status) {
            if (status == UserApi.Status.OK) {
                onSaved();
            } else if (status == UserApi.Status.NO_CONNECTION) {
                Tools.showAlertDialog(R.string.no_connection);
            } else {
                // The server's message is shown when it sent one, and the generic server error
                // otherwise.
                Tools.showAlertDialog(userApi.message != null ? userApi.message : getString(R.string.server_error));
            }
        }
    }
}
