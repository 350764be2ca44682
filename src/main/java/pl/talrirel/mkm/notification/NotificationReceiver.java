/*
 * When the due intent arrives, the Notification parcelable is posted under NOTIFICATION_ID, or 0
 * when that id is missing. The title and message are then stored in MKMDbAdapter with the current
 * time. Last, a NOTIFICATION_RECEIVED_INTENT broadcast goes out.
 */
package pl.talrirel.mkm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.talrirel.mkm.MainMenuActivity;
import pl.talrirel.mkm.database.MKMDbAdapter;

/**
 * Fires when a scheduled notification is due: posts it, stores it unread and tells an open main
 * menu.
 */
public class NotificationReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_MESSAGE = "notification_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If either the notification or the manager is missing, posting is skipped, but storing
        // and broadcasting still happen.
        if (notification != null && notificationManager != null) {
            // Posting again under the same id replaces the earlier notification.
            notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
        }

        MKMDbAdapter database = new MKMDbAdapter(context).open();
        database.addNotification(intent.getStringExtra(NOTIFICATION_TITLE), intent.getStringExtra(NOTIFICATION_MESSAGE), System.currentTimeMillis());
        database.close();

        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent(MainMenuActivity.NOTIFICATION_RECEIVED_INTENT).setPackage(context.getPackageName()));
    }
}
