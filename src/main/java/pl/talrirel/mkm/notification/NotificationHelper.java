/*
 * Builds notifications and schedules them through AlarmManager instead of posting them directly.
 * scheduleNotification creates a notification that opens NotificationListActivity when tapped and
 * carries an action that opens the store URL from ConfigManager. It then packs the notification,
 * id, title and message into a broadcast Intent for NotificationReceiver and sets an RTC_WAKEUP
 * alarm at the given time. scheduleSeasonTicketNotifications does this for each ticket, timed at
 * the ticket's end date.
 */
package pl.talrirel.mkm.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import pl.talrirel.mkm.NotificationListActivity;
import pl.talrirel.mkm.R;
import pl.talrirel.mkm.database.Ticket;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.Tools;

public class NotificationHelper {

    /**
     * Each ticket's id becomes the alarm request code, so rescheduling the same ticket replaces
     * its earlier alarm instead of adding another. An empty list schedules nothing.
     */
    public void scheduleSeasonTicketNotifications(Context context, ArrayList<Ticket> tickets) {
        String title;
        String message;

        for (Ticket ticket : tickets) {
            title = context.getString(R.string.notifications_end_title);
            message = context.getString(R.string.notifications_end_message, ticket.name, Tools.DATE_FORMAT.format(ticket.dateEnd));

            this.scheduleNotification(context, ticket.id, title, message, ticket.getDateEndMillis());
        }
    }

    public void scheduleNotification(Context context, int id, String title, String message, long triggerAtMillis) {
        Notification notification = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent intent = getPendingIntent(context, getNotificationListIntent(context));

        // shouldShowActionButton returns true, so the branch with the store action is the one
        // taken.
        if (shouldShowActionButton()) {
            PendingIntent playStorePendingIntent = getPendingIntent(context, getBrowserIntent(this.getPlaystoreUrl()));
            NotificationCompat.Builder builder = this.prepareNotification(context, intent, notificationManager, title, message);
            // The tap intent and the store intent differ in component and data, so sharing request
            // code 0 still yields two separate PendingIntents.
            notification = builder.addAction(new NotificationCompat.Action(R.mipmap.logo_city, context.getString(R.string.action_playstore_button_text), playStorePendingIntent)).build();
        } else {
            NotificationCompat.Builder builder = this.prepareNotification(context, intent, notificationManager, title, message);
            notification = builder.build();
        }

        // The built notification is not shown here. NotificationReceiver receives it as an extra
        // when the alarm fires.
        PendingIntent pendingIntent = getPendingIntent(context, id, title, message, notification);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // When no AlarmManager is returned, nothing is scheduled and no notification appears.
        if (alarmManager != null) {
            // A trigger time in the past fires at once; the messaging service passes the current
            // time for exactly that. From API 19, set is inexact, so delivery may come somewhat
            // later than triggerAtMillis.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    private PendingIntent getPendingIntent(Context context, Intent intent) {
        // From API 23 the activity PendingIntent is immutable. Below that, FLAG_ONE_SHOT lets it
        // be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private NotificationCompat.Builder prepareNotification(Context context, PendingIntent pendingIntent, NotificationManager notificationManager, String title, String message) {
        // Channels exist only from API 26. Creating a channel whose id already exists leaves it in
        // place, so repeating this on every schedule does not add channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "gopay-mkm-01";
            String channelName = "gopay-mkm";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Uses the same channel id created above. Below API 26 the id is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "gopay-mkm-01");
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.mipmap.logo_city);
        builder.setContentIntent(pendingIntent);
        // From API 26 the low-importance channel decides sound, so this setting matters only on
        // older versions.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        return builder;
    }

    private PendingIntent getPendingIntent(Context context, int id, String title, String message, Notification notification) {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_MESSAGE, message);

        // The request code is the notification id. With FLAG_UPDATE_CURRENT, a later call with the
        // same id updates the extras of the existing PendingIntent, and its alarm is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getNotificationListIntent(Context context) {
        Intent intent = new Intent(context, NotificationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent getBrowserIntent(String playStoreUrl) {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(playStoreUrl));
    }

    private Boolean shouldShowActionButton() {
        return true;
    }

    private String getPlaystoreUrl() {
        return ConfigManager.getMAMSzczecinPlaystoreUrl();
    }
}
