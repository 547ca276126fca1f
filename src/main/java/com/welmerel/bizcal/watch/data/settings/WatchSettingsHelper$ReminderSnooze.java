package com.welmerel.bizcal.watch.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Snooze settings; getters fall back to 0 or null while unset.
 */
public class WatchSettingsHelper$ReminderSnooze {

    public static int getSnoozeAll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_all", 0);
    }

    public static void setSnoozeAll(Context context, int value) {
        // apply() updates memory at once and writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("snooze_all", value).apply();    }

    /**
     * A null default makes getSnoozeMinutes return null until a value is stored, so callers must
     * handle null.
     */
    public static final String DEF_SNOOZE_MINUTES = null;

    public static String getSnoozeMinutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("snooze_minutes", DEF_SNOOZE_MINUTES);
    }

    public static void setSnoozeMinutes(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("snooze_minutes", value).apply();    }

}
