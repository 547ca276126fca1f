package com.welmerel.bizcal.watch.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Stores when events were last loaded; 0 means never.
 */
public class WatchSettingsHelper$EventLoader {

    public static long getLastTimeEventsLoaded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_time_events_loaded", 0);
    }

    public static void setLastTimeEventsLoaded(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_time_events_loaded", value).apply();
    }

}
