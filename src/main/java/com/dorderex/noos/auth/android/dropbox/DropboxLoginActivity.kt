/*
 * Runs the Dropbox PKCE sign-in and reports the outcome through the activity result. The first
 * onResume starts the OAuth flow. The next onResume, after the user returns, sets RESULT_OK when
 * Auth holds a credential and RESULT_CANCELED otherwise, then finishes. The started flag is saved
 * across recreation so that a rebuilt activity does not launch the flow again.
 */
package com.dorderex.noos.auth.android.dropbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.android.AuthActivity

internal class DropboxLoginActivity : Activity() {

    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        started = savedInstanceState?.getBoolean("started") ?: false
    }

    override fun onResume() {
        super.onResume()
        if (!started) {
            started = true
            // Clears any result left over from an earlier sign-in before a new one starts.
            AuthActivity.result = null

            val appKey = intent.getStringExtra("appKey")

            try {
                // A missing app key or a failed app check ends the activity without setting a
                // result, so the caller receives RESULT_CANCELED.
                if (appKey == null || !AuthActivity.checkAppBeforeAuth(this, appKey, false)) {
                    finish()
                    return
                }

                Auth.startOAuth2PKCE(
                    this,
                    appKey,
                    DbxRequestConfig.newBuilder("noos/auth").build()
                )
            } catch (ex: IllegalStateException) {
                finish()
            } catch (ex: IllegalArgumentException) {
                finish()
            }
        } else {
            setResult(
                if (Auth.getDbxCredential() != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                Intent()
            )
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("started", started)
        super.onSaveInstanceState(outState)
    }

    companion object {
        internal fun intent(context: Context, appKey: String): Intent {
            return Intent(context, DropboxLoginActivity::class.java).putExtra("appKey", appKey)
        }
    }
}
