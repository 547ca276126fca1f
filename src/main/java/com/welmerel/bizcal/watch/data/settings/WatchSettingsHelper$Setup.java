package com.welmerel.bizcal.watch.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * One-time setup and hint flags; all read false until their setter has run.
 */
public class WatchSettingsHelper$Setup {

    public static boolean getSetupDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup_done", false);
    }

    public static void setSetupDone(Context context, boolean value) {
        // apply() persists asynchronously; a read right after still sees the new value from
        // memory.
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
