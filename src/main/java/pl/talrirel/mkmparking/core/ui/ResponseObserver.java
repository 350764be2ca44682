/*
 * Single observer for parking API calls that splits the outcome three ways: an OK status goes to
 * the subclass's onOk, any other status shows the server's message in a dialog, and a failed call
 * shows the no-connection text.
 */
package pl.talrirel.mkmparking.core.ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.observers.DisposableSingleObserver;
import pl.talrirel.mkmparking.R;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.BasicResponse;

/**
 * Hands an OK answer on; shows the server's error, or no connection, on the activity.
 */
public abstract class ResponseObserver<T extends BasicResponse> extends DisposableSingleObserver<T> {

    private final Activity activity;

    protected ResponseObserver(Activity activity) {
        this.activity = activity;
    }

    protected abstract void onOk(T response);

    @Override
    public void onSuccess(T response) {
        if (response.isStatusOk()) {
            onOk(response);
        } else {
            // A null message falls back to the generic server-error text, so the dialog still has
            // something to show.
            showMessage(activity, response.message != null ? response.message : activity.getString(R.string.server_error));
        }
    }

    @Override
    public void onError(Throwable e) {
        // Every thrown error is reported as no connection, whatever its cause.
        showMessage(activity, activity.getString(R.string.no_connection));
    }

    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
