package pl.talrirel.mkm.utils;

import android.util.Log;

import pl.talrirel.mkm.MKMApp;

/**
 * Logs only while logging is enabled for the build.
 */
public class Logs {

    public static void d(String tag, String message) {
        if (MKMApp.isLogEnabled()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        if (MKMApp.isLogEnabled()) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
