/*
 * Logs error messages through Log.e, under the fixed LogUtils tag or a tag the caller supplies.
 */
package dev.as.core;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
