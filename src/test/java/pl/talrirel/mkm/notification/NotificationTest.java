/*
 * Robolectric tests of the push notification path: a message handed to MKMFirebaseMessagingService
 * schedules an alarm, fireAlarm sends that alarm's PendingIntent, and the outcome is checked in
 * three places. These are the posted system notification, the stored notifications, and
 * MainMenuActivity's first list row and navigation badge. Helpers build the main menu after
 * logging in, write notifications straight into the database, and read the unread row and the
 * badge. The controller field holds the most recently built menu, which the list test pauses and
 * resumes.
 */
package pl.talrirel.mkm.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pl.talrirel.mkm.AppTestCase;
import pl.talrirel.mkm.MainMenuActivity;
import pl.talrirel.mkm.NotificationListActivity;
import pl.talrirel.mkm.R;
import pl.talrirel.mkm.database.MKMDbAdapter;

public class NotificationTest extends AppTestCase {

    private ActivityController<MainMenuActivity> controller;

    /**
     * Sets MainMenuActivity's static isCityConfigInformationDialogShown to true before the
     * activity is built, logs in, then runs the whole lifecycle through setup(). Each call
     * replaces controller, so pause and resume act only on the latest menu.
     */
    private MainMenuActivity menu() {
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "isCityConfigInformationDialogShown", true);
        logIn();
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        settle();
        return controller.get();
    }

    private static String unreadRow(MainMenuActivity menu) {
        ListView list = menu.findViewById(R.id.main_listview);
        // Robolectric does not lay out list children on its own; populateItems creates them so
        // getChildAt(0) is not null.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        TextView number = row.findViewById(R.id.list_notification_number);
        // Null means the first row has no count view, so there is no unread row. Otherwise the
        // count and its ending are joined by a space, e.g. "2 " followed by notification_end_2_4.
        return number == null ? null : number.getText() + " " + ((TextView) row.findViewById(R.id.list_notification_end)).getText();
    }

    private static View badge(MainMenuActivity menu) {
        return ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notifications).getActionView();
    }

    private void store(int count) {
        MKMDbAdapter database = new MKMDbAdapter(app()).open();
        for (int i = 0; i < count; i++) {
            // Timestamps are 0, 1000, 2000 ... ms, so the last one added is the newest; with count
            // 3 that is "Tytuł 2".
            database.addNotification("Tytuł " + i, "Treść " + i, 1000L * i);
        }
        database.close();
    }

    /** The alarm falls due: the system delivers its broadcast to NotificationReceiver. */
    private void fireAlarm() {
        try {
            // This throws NullPointerException if no alarm is scheduled, so each call must follow
            // a message that scheduled one.
            shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        settle();
    }

    @Test
    public void pushMessagesBecomeUnreadNotificationsOnTheMainMenu() {
        MainMenuActivity menu = menu();
        MKMFirebaseMessagingService service = Robolectric.buildService(MKMFirebaseMessagingService.class).create().get();
        // This is a data-only message; its "message" value becomes the notification's content
        // text.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("message", "Nowy rozkład").build());
        fireAlarm();
        settle();

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nowy rozkład", shadowOf(posted).getContentText());
        assertEquals(app().getString(R.string.action_playstore_button_text), posted.actions[0].title);
        // After the alarm fires, the open menu is finishing and MainMenuActivity has been started
        // again.
        assertTrue(menu.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // This message carries only notification_id; the stored row's message then reads "ID:7",
        // as checked below.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("notification_id", "7").build());
        fireAlarm();
        // A fresh menu reads the database again: the two messages give a count of 2, hence the 2–4
        // ending and the badge text "2".
        MainMenuActivity restarted = menu();
        assertEquals("2 " + app().getString(R.string.notification_end_2_4), unreadRow(restarted));
        assertEquals(View.VISIBLE, badge(restarted).getVisibility());
        assertEquals("2", ((TextView) badge(restarted).findViewById(R.id.nav_notification_number)).getText());
        MKMDbAdapter database = new MKMDbAdapter(app()).open();
        assertEquals("ID:7", database.getNotifications().get(0).message);
        database.close();
    }

    @Test
    public void readingTheListClearsTheUnreadRowAndBadge() {
        store(3);
        MainMenuActivity menu = menu();
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notifications));
        // Robolectric does not run the intent started by the navigation item, so the list activity
        // is built from that captured intent.
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.list);
        assertEquals(3, rows.getCount());
        // Row 0 is the notification stored with the largest timestamp, 2000.
        assertTrue(String.valueOf(rows.getItemAtPosition(0)).startsWith("Tytuł 2\nTreść 2\n"));

        // Pausing and resuming the menu makes it read the now-read notifications again, so the row
        // and the badge disappear.
        controller.pause().resume();
        assertEquals(null, unreadRow(menu));
        assertEquals(View.GONE, badge(menu).getVisibility());
    }

    @Test
    public void unreadRowEndingFollowsTheCount() {
        // Counts add up across calls because the database persists between them: 1, then 1+6=7,
        // then 7+15=22. The assertions expect notification_end_5_more for both 7 and 22.
        store(1);
        assertEquals("1 " + app().getString(R.string.notification_end_1), unreadRow(menu()));
        store(6);
        assertEquals("7 " + app().getString(R.string.notification_end_5_more), unreadRow(menu()));
        store(15);
        assertEquals("22 " + app().getString(R.string.notification_end_5_more), unreadRow(menu()));
    }

    @Test
    public void pushTokenIsStoredAndAnswered() {
        // Before any token has been received, the stored value reads "empty".
        assertEquals("empty", MKMFirebaseMessagingService.getFCMToken(app()));
        Robolectric.buildService(MKMFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // The token passed to onNewToken is read back only after updateFCMToken runs.
        MKMFirebaseMessagingService.updateFCMToken(app());
        assertEquals("token-1", MKMFirebaseMessagingService.getFCMToken(app()));
    }
}
