/*
 * Lists the notifications stored in the local database, each row showing its title, message and
 * formatted time. It then marks all of them read and closes the database.
 */
package pl.talrirel.mkm;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

import pl.talrirel.mkm.database.MKMDbAdapter;
import pl.talrirel.mkm.utils.Tools;

/**
 * The stored notifications, newest first. Opening the list marks them read.
 */
public class NotificationListActivity extends MKMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.nav_notifications);

        ArrayList<String> rows = new ArrayList<>();
        MKMDbAdapter database = new MKMDbAdapter(this).open();
        for (MKMDbAdapter.Notification notification : database.getNotifications()) {
            // The stored date is read as milliseconds since the epoch.
            rows.add(notification.title + "\n" + notification.message + "\n" + Tools.DATE_FORMAT.format(new Date(notification.date)));
        }
        // Every unread row is flagged read as soon as the list opens, after its rows have been
        // read.
        database.markAllRead();
        database.close();
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
