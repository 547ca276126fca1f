/*
 * Reads and writes the watch's settings in the app's default SharedPreferences, grouped by topic
 * into static nested classes. Each getter and setter pair shares one key string. Each getter
 * returns a fixed default while its key has never been stored. Setters use apply, so later getters
 * see the new value at once while the disk write happens in the background.
 */
package com.welmerel.bizcal.watch.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The watch's stored settings, grouped by topic.
 */
public class WatchSettingsHelper {

    public static class Setup {

        /**
         * Each flag here reads false until its setter stores a value, so a fresh install starts
         * with setup not done and every hint unshown.
         */
        public static boolean getSetupDone(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup_done", false);
        }

        public static void setSetupDone(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setup_done", value).apply();
        }

        public static boolean getVoiceInputHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voice_input_hint_shown", false);
        }

        public static void setVoiceInputHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("voice_input_hint_shown", value).apply();
        }

        public static boolean getTrialHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("trial_hint_shown", false);
        }

        public static void setTrialHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("trial_hint_shown", value).apply();
        }

    }

    public static class EventLoader {

        /**
         * Returns 0 when no load time has been stored yet.
         */
        public static long getLastTimeEventsLoaded(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_time_events_loaded", 0);
        }

        public static void setLastTimeEventsLoaded(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_time_events_loaded", value).apply();
        }

    }

    public static class Time {

        /**
         * Until a value is stored, the week start reads 2, the start time 480 and the end time
         * 1320; the setters store any int without a range check.
         */
        public static int getWeekStartDay(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_start_day", 2);
        }

        public static void setWeekStartDay(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("week_start_day", value).apply();
        }

        public static int getStartTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_time", 480);
        }

        public static void setStartTime(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("start_time", value).apply();
        }

        public static int getEndTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("end_time", 1320);
        }

        public static void setEndTime(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("end_time", value).apply();
        }
    }

    public static class ReminderSnooze {

        /**
         * Reads 0 until a value has been stored.
         */
        public static int getSnoozeAll(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_all", 0);
        }

        public static void setSnoozeAll(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("snooze_all", value).apply();    }

        /**
         * With a null default, getSnoozeMinutes returns null while no value is stored, so callers
         * must handle null.
         */
        public static final String DEF_SNOOZE_MINUTES = null;

        public static String getSnoozeMinutes(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("snooze_minutes", DEF_SNOOZE_MINUTES);
        }

        /**
         * SharedPreferences treats a null value as removing the key, so the getter then returns
         * the null default again.
         */
        public static void setSnoozeMinutes(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("snooze_minutes", value).apply();    }

    }
}
