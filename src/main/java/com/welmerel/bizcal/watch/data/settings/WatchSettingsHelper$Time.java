package com.welmerel.bizcal.watch.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Time settings with fixed defaults (2, 480, 1320) used until a setter runs.
 */
public class WatchSettingsHelper$Time {

    public static int getWeekStartDay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_start_day", 2);
    }

    /**
     * Values are stored as given; no range check is made here.
     */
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
