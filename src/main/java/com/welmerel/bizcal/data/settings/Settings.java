package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The user's settings in the default SharedPreferences, in groups as the settings screens show
 * them.
 */
public class Settings {

    /**
     * Analytics and crash-report consent. Both are off until the user opts in.
     */
    public static class Privacy {
        public static boolean getAnalyticsOptIn(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("privacy_analytics_opt_in", false);
        }

        public static boolean getCrashlyticsOptIn(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("privacy_crashlytics_opt_in", false);
        }
    }

    /**
     * Calendar time settings.
     */
    public static class Time {
        /**
         * Stores the first day of the week as a {@link java.util.Calendar} day constant.
         */
        public static void setWeekStartDay(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("week_start_day", value).apply();
        }
    }

    /**
     * Background sync. Frequencies are in minutes; 0 turns periodic sync off.
     */
    public static class Maintenance {
        public static int getSyncPeriodicFrequency(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sync_periodic_frequency", 60);
        }

        public static int getSyncPeriodicEventsFrequency(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sync_periodic_events_frequency", 60);
        }
    }

    /**
     * The ongoing notification that lists today's coming events; off unless chosen.
     */
    public static class OngoingNotification {
        public static boolean getShowOngoingNotification(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ongoing_notification", false);
        }
    }
}
