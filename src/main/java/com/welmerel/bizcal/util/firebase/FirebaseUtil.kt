package com.welmerel.bizcal.util.firebase

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The remote switches (remote config), as last fetched into the settings.
 */
class FirebaseUtil private constructor(private val context: Context) {

    /**
     * Whether the new Go-Pro screen replaces the legacy one; off unless switched on.
     */
    fun useNewGoProActivity(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_tools_use_new_go_pro_activity", false)

    companion object {
        fun getInstance(context: Context) = FirebaseUtil(context.applicationContext)
    }
}
