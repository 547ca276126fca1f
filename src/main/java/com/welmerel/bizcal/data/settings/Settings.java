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
     * Calendar time settings. The core hours are minutes since midnight (08:00 to 18:00 unless
     * chosen).
     */
    public static class Time {
        public static int getStartTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("time_core_start", 8 * 60);
        }

        public static int getEndTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("time_core_end", 18 * 60);
        }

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

    /**
     * Defaults for new events, tasks and birthdays, as the event defaults screen stores them. The
     * birthday reminder is in minutes before the day's start (negative: on the day; -11111 none).
     */
    public static class EventDefaults {
        public static int getStandardReminderTimeBirthdays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_birthdays", 900);
        }
    }

    /**
     * The month view: how many all-day lines a day shows.
     */
    public static class Month {
        public static int getMonthViewAllDayLines(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_all_day_lines", 3);
        }
    }

    /**
     * The app theme: 0 light, 1 dark.
     */
    public static class Themecolor {
        public static int getTheme(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("themecolor_theme", 0);
        }
    }

    /**
     * Display choices.
     */
    public static class Ui {
        public static boolean getHideDeclinedEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ui_hide_declined_events", false);
        }
    }

    /**
     * Font sizes in percent of the standard size.
     */
    public static class UiFontsize {
        public static int getFontAgendaTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("ui_fontsize_agenda_title", 100);
        }
    }
}
