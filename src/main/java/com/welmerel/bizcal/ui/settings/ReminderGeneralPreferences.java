package com.welmerel.bizcal.ui.settings;

import com.welmerel.bizcal.ui.BasePreferenceFragment;

/**
 * The general reminder settings screen (not in the tree): NumberPreference hosts its dialog on it.
 */
public class ReminderGeneralPreferences extends BasePreferenceFragment {
}
