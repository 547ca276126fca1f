package com.dorderex.noos.auth.android.dropbox

import android.content.Context
import com.dropbox.core.android.AuthActivity

object DropboxSDKUtils {

    /**
     * True when the manifest holds the SDK's AuthActivity for this app key's scheme and no other
     * app claims it; a missing key or a wrong setup gives false.
     */
    fun checkAppBeforeAuth(context: Context, appKey: String?): Boolean {
        if (appKey == null) return false
        return try {
            AuthActivity.checkAppBeforeAuth(context, appKey, false)
        } catch (e: IllegalStateException) {
            false
        }
    }
}
