/*
 * Reuses the registration screen for editing the profile by overriding its hooks. load fetches the
 * profile in the background, save sends the form to users/me, and onSaved closes with RESULT_OK.
 * The fetched profile replaces the inherited editForm before the page is shown.
 */
package pl.talrirel.mkm;

import android.os.AsyncTask;

import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.register.RegisterActivity;
import pl.talrirel.mkm.utils.Tools;

/**
 * Edits the profile: the form page filled from the server's profile, saved back; RESULT_OK on save.
 */
public class MyProfileActivity extends RegisterActivity {

    @Override
    protected void load() {
        setTitle(R.string.nav_edit_profile);
        new LoadProfileTask().execute();
    }

    @Override
    protected UserApi.Status save(UserApi userApi) {
        return userApi.saveProfile(MKMAccountManager.getAuthToken(this), editForm);
    }

    @Override
    protected void onSaved() {
        setResult(RESULT_OK);
        finish();
    }

    private class LoadProfileTask extends AsyncTask<Void, Void, UserApi.Status> {
        private final UserApi userApi = new UserApi();
        /**
         * Kept so that the exact token the server rejected can be invalidated.
         */
        private String token;

        @Override
        protected UserApi.Status doInBackground(Void... none) {
            return userApi.getProfile(token = MKMAccountManager.getAuthToken(MyProfileActivity.this));
        }

        @Override
        protected void onPostExecute(UserApi.Status status) {
            if (status == UserApi.Status.OK) {
                editForm = userApi.editForm;
                showPage(true);
            } else {
                if (status == UserApi.Status.NO_TOKEN) {
                    // Invalidating drops the token from the account manager, so the next
                    // getAuthToken asks the authenticator for a new one.
                    MKMAccountManager.invalidateAuthToken(MyProfileActivity.this, token);
                }
                // On failure the page is not shown, only the alert.
                Tools.showAlertDialog(status == UserApi.Status.NO_CONNECTION ? getString(R.string.no_connection) : getString(R.string.server_error));
            }
        }
    }
}
