/*
 * Wraps Flurry analytics behind consent checks. initFlurry starts a session on a background
 * thread, but only when analytics is opted in, remote settings enable Flurry and no session is
 * already active. It reuses the stored user id, or creates and saves a random one. The other
 * methods log events, errors and screen views only while a session is active, so calls made with
 * analytics off, or before initialization finishes, do nothing.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class FlurryUtil {

    public static void initFlurry(final Context context) {
        if (Settings.Privacy.getAnalyticsOptIn(context)
                && SettingsHelper.Setup.getRemoteToolsEnableFlurryAnalytics(context)
                && !FlurryAgent.isSessionActive()) {
            // Initialize off the calling thread
            Thread thread = new Thread() {
                public void run() {
                    try {
                        String userId = SettingsHelper.Setup.getUserId(context);
                        // On the first run no id is stored, and saving the generated UUID keeps
                        // the same id across later sessions.
                        if (userId == null) {
                            userId = UUID.randomUUID().toString();
                            SettingsHelper.Setup.setUserId(context, userId);
                        }
                        FlurryAgent.setUserId(userId);
                        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();
                        // Without crash-reporting consent, Flurry is told not to capture uncaught
                        // exceptions.
                        if (!Settings.Privacy.getCrashlyticsOptIn(context)) {
                            flurryBuilder.withCaptureUncaughtExceptions(false);
                        }
                        flurryBuilder.withLogEnabled(false);
                        flurryBuilder.withPerformanceMetrics(FlurryPerformance.NONE);
                        flurryBuilder.withReportLocation(false);
                        flurryBuilder.build(context, "YOUR_FLURRY_API_KEY");
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                }
            };
            // Exceptions inside run are caught there, so this catch covers only the thread failing
            // to start.
            try {
                thread.start();
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    public static void sendEvent(final String eventName, final String key, final String value) {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<>();
            params.put(key, value);
            FlurryAgent.logEvent(eventName, params);
        }
    }

    /**
     * Reports a handled exception only with crash-reporting consent, an active session and every
     * argument non-null; otherwise the report is dropped without notice.
     */
    public static void logNonFatalException(String className, String message, Exception ex, Context context) {
        if (context != null && Settings.Privacy.getCrashlyticsOptIn(context) && FlurryAgent.isSessionActive()
                && className != null && message != null && ex != null) {
            FlurryAgent.onError(className, message, ex);
        }
    }

    public static void logActivityScreenView(Activity activity) {
        if (FlurryAgent.isSessionActive() && activity != null) {
            String eventName = "Screen Views";
            Map<String, String> params = new HashMap<>();
            // The event name is reused as the parameter key, and its value is the activity's
            // simple class name without the package.
            params.put(eventName, activity.getClass().getSimpleName());
            FlurryAgent.logEvent(eventName, params);
        }
    }

}
