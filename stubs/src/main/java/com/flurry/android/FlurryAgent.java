// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which Maven Central does
// not serve. Only the members the app calls; a session starts when the builder builds, and events
// and errors are written to the Android log, never sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static volatile boolean sSessionActive;
    private static volatile String sUserId;

    private FlurryAgent() {}

    /** True once a builder has built a session. */
    public static boolean isSessionActive() {
        return sSessionActive;
    }

    /** Sets the user id reported with later events. */
    public static void setUserId(String userId) {
        sUserId = userId;
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "event " + eventName + " " + params + " user=" + sUserId);
    }

    /** Logs a non-fatal error. */
    public static void onError(String errorId, String message, Throwable exception) {
        Log.w(TAG, errorId + ": " + message, exception);
    }

    /** Builds the agent's session from the chosen options. */
    public static class Builder {
        private boolean mCaptureUncaughtExceptions = true;
        private boolean mLogEnabled = true;
        private int mPerformanceMetrics = FlurryPerformance.ALL;
        private boolean mReportLocation = true;

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            mCaptureUncaughtExceptions = capture;
            return this;
        }

        public Builder withLogEnabled(boolean enabled) {
            mLogEnabled = enabled;
            return this;
        }

        public Builder withPerformanceMetrics(int metrics) {
            mPerformanceMetrics = metrics;
            return this;
        }

        public Builder withReportLocation(boolean report) {
            mReportLocation = report;
            return this;
        }

        /** Starts the session for the given API key. */
        public void build(Context context, String apiKey) {
            if (context == null || apiKey == null || apiKey.isEmpty()) {
                throw new IllegalArgumentException("context and API key are required");
            }
            sSessionActive = true;
            Log.i(TAG, "session started: crashes=" + mCaptureUncaughtExceptions + " log=" + mLogEnabled
                    + " performance=" + mPerformanceMetrics + " location=" + mReportLocation);
        }
    }
}
