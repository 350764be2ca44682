/*
 * Stores received notifications in one SQLite table with a read flag. It gives the list, the
 * unread count and a mark-all-read update. open must be called before any other method, because
 * until then the database field is null, and close releases the connection the helper holds. The
 * notification list opens, reads, updates and closes in that order.
 */
package pl.talrirel.mkm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications the app received, in SQLite.
 */
public class MKMDbAdapter {

    private static final String DATABASE_NAME = "mkm.db";
    private static final String TABLE = "notifications";

    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    public MKMDbAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    public MKMDbAdapter open() {
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void addNotification(String title, String message, long date) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("message", message);
        values.put("date", date);
        // 0 means unread; markAllRead sets it to 1.
        values.put("read", 0);
        database.insert(TABLE, null, values);
    }

    public int getUnreadNotificationsCount() {
        // Counts rows whose read flag is 0; the long count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(database, TABLE, "read = ?", new String[]{"0"});
    }

    /** Newest first. */
    public List<Notification> getNotifications() {
        List<Notification> notifications = new ArrayList<>();
        // Ties on date are broken by _id, so of two notifications with the same time, the one
        // inserted later comes first. The cursor is closed even if reading throws.
        try (Cursor cursor = database.query(TABLE, new String[]{"title", "message", "date"}, null, null, null, null, "date DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                notifications.add(new Notification(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        }
        return notifications;
    }

    public void markAllRead() {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Only unread rows are updated, so rows already read are not rewritten.
        database.update(TABLE, values, "read = ?", new String[]{"0"});
    }

    public static class Notification {
        public final String title;
        public final String message;
        public final long date;

        Notification(String title, String message, long date) {
            this.title = title;
            this.message = message;
            this.date = date;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // date is NOT NULL, and addNotification always supplies one. AUTOINCREMENT keeps _id
            // rising with each insert, which the list order relies on for ties.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "message TEXT, date INTEGER NOT NULL, read INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
