/*
 * Holds one Dropbox login's uid, token, account id, email and refresh flag.
 */
package com.dorderex.noos.auth.android.dropbox

data class DropboxAuthState(
    var uid: String? = null,
    var token: String? = null,
    var accountId: String? = null,
    var email: String? = null,
    var needsTokenRefresh: Boolean = false
)
