/*
 * Runs an account deletion for one email off the main thread and reports to a listener on the UI
 * thread. onTaskStart fires before the work and onTaskEnd after it. Then exactly one outcome
 * callback is chosen from the returned status.
 */
package pl.talrirel.mkm.user;

import android.os.AsyncTask;

import pl.talrirel.mkm.api.DeleteAccount;

public class DeleteUserAccount extends AsyncTask<String, Void, DeleteAccount.Status> {

    private final DeleteUserAccountListener listener;

    public DeleteUserAccount(DeleteUserAccountListener listener) {
        this.listener = listener;
    }

    @Override
    protected DeleteAccount.Status doInBackground(String... params) {
        DeleteAccount deleteAccount = new DeleteAccount();
        // Only the first argument is used, so executing the task with no arguments throws here.
        String email = params[0];
        return deleteAccount.delete(email);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStart();
    }

    @Override
    protected void onPostExecute(DeleteAccount.Status status) {
        super.onPostExecute(status);
        listener.onTaskEnd();
        // Any status other than the three named ones goes to onUnknownError, and a null status
        // would throw at the switch.
        switch (status) {
            case OK:
                listener.onSuccess();
                break;
            case EMPTY:
                listener.onErrorMessage();
                break;
            case NO_CONNECTION:
                listener.onInternetConnectionError();
                break;
            default:
                listener.onUnknownError();
                break;
        }
    }
}
