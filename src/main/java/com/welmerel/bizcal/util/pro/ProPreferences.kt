package com.welmerel.bizcal.util.pro

import android.app.Activity
import androidx.preference.PreferenceManager

/**
 * The settings only pro users may change.
 */
class ProPreferences {
    companion object {
        private val PRO_KEYS = arrayOf("themecolor_theme")

        /**
         * Puts the pro-only settings back to their free defaults, when pro ends with the trial.
         */
        fun resetProPreferences(activity: Activity) {
            val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            PRO_KEYS.forEach { editor.remove(it) }
            editor.apply()
        }
    }
}
