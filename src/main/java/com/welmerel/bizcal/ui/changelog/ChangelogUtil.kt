/*
 * Tracks whether the user has seen the current changelog by comparing a stored seen version with a
 * fixed constant, and records that constant once the changelog is seen.
 */
package com.welmerel.bizcal.ui.changelog

import android.content.Context
import com.welmerel.bizcal.data.settings.SettingsHelper

object ChangelogUtil {

    private const val ChangelogVersion = 2550

    @JvmStatic
    fun markCurrentVersionAsSeen(context: Context) {
        SettingsHelper.Setup.setChangelogSeenVersion(context, ChangelogVersion)
    }

    @JvmStatic
    fun markCurrentVersionAsSeenIfOlder(context: Context) {
        // Writes only when the stored version is lower, so a higher stored value is never lowered.
        if (isSeenVersionOlderThanCurrent(context)) markCurrentVersionAsSeen(context)
    }

    @JvmStatic
    fun shouldShowChangelog(context: Context): Boolean {
        return isSeenVersionOlderThanCurrent(context)
    }

    private fun isSeenVersionOlderThanCurrent(context: Context): Boolean {
        val seenVersion = SettingsHelper.Setup.getChangelogSeenVersion(context)
        return ChangelogVersion > seenVersion
    }
}
