package net.dorrilin.common;

import android.util.Log;

/**
 * Writes the app's messages to Android's log
 */
public class PLLog {

    /**
     * Every message shares one tag, so a single log filter shows them all.
     */
    private static final String TAG = "PL";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
