package com.welmerel.bizcal.ui.settings;

import com.welmerel.bizcal.ui.BasePreferenceFragment;

/**
 * The week view settings screen (not in the tree): NumberPreference hosts its dialog on it.
 */
public class WeekPreferences extends BasePreferenceFragment {
}
