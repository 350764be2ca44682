/*
 * Receives Firebase Cloud Messaging events. Each new registration token is stored in
 * UserPreferences. Each incoming message becomes a local notification that NotificationHelper
 * schedules for the current time. The static helpers request a token from Firebase only when none
 * is stored, and read the stored token with "empty" as the fallback.
 */
package pl.talrirel.mkm.notification;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pl.talrirel.mkm.R;
import pl.talrirel.mkm.utils.user.UserPreferences;

public class MKMFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        UserPreferences.saveFCMToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // The text is taken only from the data payload under the "message" key.
        String messageBody = message.getData().get("message");

        if (messageBody == null || messageBody.length() == 0) {
            // When the text is missing or empty, the body falls back to the notification_id value,
            // or becomes "ID:null" if that key is also absent.
            messageBody = "ID:" + message.getData().get("notification_id");
        }

        NotificationHelper notificationHelper = new NotificationHelper();
        // The id is the hash of the data map. Two messages with equal data share one alarm request
        // code, and the later one replaces the earlier.
        notificationHelper.scheduleNotification(this, message.getData().hashCode(), this.getString(R.string.app_name_mkm), messageBody, System.currentTimeMillis());
    }

    public static void updateFCMToken(final Context context) {
        String oldToken = UserPreferences.getFCMToken(context);

        // The fetch is asynchronous. The token is saved later in the success listener, and nothing
        // is saved if the fetch fails.
        if (oldToken == null || oldToken.length() == 0) {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> UserPreferences.saveFCMToken(context, token));
        }
    }

    public static String getFCMToken(final Context context) {
        String token = UserPreferences.getFCMToken(context);

        if (token != null && token.length() > 0) {
            return token;
        }

        // Callers get "empty" whenever no token has been stored yet, never null.
        return "empty";
    }
}
