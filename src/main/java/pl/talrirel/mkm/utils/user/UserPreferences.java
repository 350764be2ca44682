/*
 * Static helpers read and write one private SharedPreferences file named "user". Each setter
 * commits with apply, which returns at once and writes to disk in the background. Getters return
 * null for keys that were never set. clear wipes the file but keeps the FCM token.
 */
package pl.talrirel.mkm.utils.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's data kept on the device.
 */
public class UserPreferences {

    private static final String NAME = "user";
    private static final String EMAIL = "email";
    private static final String PIN = "pin";
    private static final String DEVICE_ID_HASH = "device_id_hash";
    private static final String FCM_TOKEN = "fcm_token";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setUserEmail(Context context, String email) {
        preferences(context).edit().putString(EMAIL, email).apply();
    }

    public static String getUserEmail(Context context) {
        // Returns null until an email has been saved.
        return preferences(context).getString(EMAIL, null);
    }

    /** Stores the PIN's SHA-1 hash. */
    public static void savePin(Context context, String pinHash) {
        // The value is stored as given; no hashing happens here.
        preferences(context).edit().putString(PIN, pinHash).apply();
    }

    public static void setDeviceIdHash(Context context, String hash) {
        preferences(context).edit().putString(DEVICE_ID_HASH, hash).apply();
    }

    public static void saveFCMToken(Context context, String token) {
        preferences(context).edit().putString(FCM_TOKEN, token).apply();
    }

    public static String getFCMToken(Context context) {
        return preferences(context).getString(FCM_TOKEN, null);
    }

    /** Clears the user's data; the push token belongs to the device and stays. */
    public static void clear(Context context) {
        // Editor.clear is applied before the edit's puts whatever the call order, so the token
        // re-put in the same edit survives. It is read before apply, so it is the token that was
        // stored.
        preferences(context).edit().clear().putString(FCM_TOKEN, getFCMToken(context)).apply();
    }
}
