package com.welmerel.bizcal.util;

import android.util.Log;

/**
 * Writes the app's log lines and logged exceptions to the Android log.
 */
public abstract class LogUtil {

    private static final String TAG = "BizCal";

    /**
     * Logs a debug line under the given tag.
     */
    public static void log(String tag, String message) {
        Log.d(tag != null ? tag : TAG, String.valueOf(message));
    }

    /**
     * Logs an error line under the given tag.
     */
    public static void logE(String tag, String message) {
        Log.e(tag != null ? tag : TAG, String.valueOf(message));
    }

    /**
     * Logs a caught exception with its stack trace.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, throwable != null ? String.valueOf(throwable.getMessage()) : "null", throwable);
    }
}
