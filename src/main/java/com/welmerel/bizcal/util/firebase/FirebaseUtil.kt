package com.welmerel.bizcal.util.firebase

import android.content.Context
import androidx.preference.PreferenceManager
import com.welmerel.bizcal.util.LogUtil

/**
 * The remote switches (remote config), as last fetched into the settings.
 */
class FirebaseUtil private constructor(private val context: Context) {

    /**
     * Whether the new Go-Pro screen replaces the legacy one; off unless switched on.
     */
    fun useNewGoProActivity(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_tools_use_new_go_pro_activity", false)

    /**
     * Reports a caught exception under its error id; without a crash reporter it goes to the log.
     */
    fun logNonFatalException(throwable: Throwable, errorId: String, message: String?) {
        LogUtil.logE(errorId, message)
        LogUtil.logException(throwable)
    }

    companion object {
        fun getInstance(context: Context) = FirebaseUtil(context.applicationContext)
    }
}
