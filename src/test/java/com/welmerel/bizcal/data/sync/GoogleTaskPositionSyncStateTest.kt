/*
 * Checks how GoogleTaskPositionSyncState keys its account flags: names match without regard to
 * case or the parenthesised suffix, a blank name stores nothing, and isGoogleTaskAccount accepts
 * the Google and Google Web suffixes but not Microsoft.
 */
package com.welmerel.bizcal.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleTaskPositionSyncStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aUsersAccountNamesShareOneFlagAndABlankNameHasNone() {
        GoogleTaskPositionSyncState.markAccountDirty(context, "Bea@Gmail.test (Google)")
        // Marked under one spelling, the flag reads true for another case and suffix but not for
        // another address; clearing by the bare address clears it.
        assertEquals(true, GoogleTaskPositionSyncState.isAccountDirty(context, "bea@gmail.test (Google Web)"))
        assertEquals(false, GoogleTaskPositionSyncState.isAccountDirty(context, "bob@gmail.test (Google)"))
        GoogleTaskPositionSyncState.clearAccountDirty(context, "bea@gmail.test")
        assertEquals(false, GoogleTaskPositionSyncState.isAccountDirty(context, "Bea@Gmail.test (Google)"))

        GoogleTaskPositionSyncState.markInitialPositionDownloadNeeded(context, " ")
        assertEquals(false, GoogleTaskPositionSyncState.isInitialPositionDownloadNeeded(context, " "))
        assertEquals(listOf(true, true, false), listOf("bea (Google)", "bea (Google Web)", "bea (Microsoft)")
            .map { GoogleTaskPositionSyncState.isGoogleTaskAccount(it, "com.welmerel.bizcal.pro") })
    }
}
