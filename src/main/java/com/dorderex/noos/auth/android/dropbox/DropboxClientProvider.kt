/*
 * Keeps one process-wide cache of Dropbox credentials keyed by access token and builds DbxClientV2
 * instances from it. register adds or replaces entries, forget drops every key that points to the
 * same credential, and getClient reads the cache. On a miss, getClient scans the Dropbox accounts
 * in the Android account manager, which needs the context from initialize; if that also finds
 * nothing, the client is built from the bare token. The object's monitor guards all shared state.
 */
package com.dorderex.noos.auth.android.dropbox

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.DbxClientV2
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.account.MetadataProvider

@SuppressLint("StaticFieldLeak")
object DropboxClientProvider {

    private var applicationContext: Context? = null
    private val credentials = mutableMapOf<String, DbxCredential>()

    @Synchronized
    internal fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    @Synchronized
    internal fun register(credential: DbxCredential): DbxCredential {
        val currentCredential = credentials[credential.accessToken]
        // A cached credential is kept unless the incoming one carries a different refresh token.
        val finalCredential = when {
            currentCredential == null -> credential
            currentCredential.refreshToken != credential.refreshToken -> credential
            else -> currentCredential
        }
        credentials[credential.accessToken] = finalCredential
        // The entry is also keyed under the chosen credential's own token, so both tokens reach
        // the same instance.
        credentials[finalCredential.accessToken] = finalCredential
        return finalCredential
    }

    @Synchronized
    fun getClient(config: DbxRequestConfig, accessToken: String): DbxClientV2 {
        val credential = credentials[accessToken] ?: restoreCredential(config, accessToken)
        return if (credential != null) {
            DbxClientV2(config, credential)
        } else {
            DbxClientV2(config, accessToken)
        }
    }

    private fun restoreCredential(
        config: DbxRequestConfig,
        token: String
    ): DbxCredential? {
        val context = applicationContext ?: return null
        val metadataProvider = MetadataProvider(context)
        val accountManager = AndroidAccountManager(
            metadataProvider,
            AccountManager.get(context)
        )
        val clientFactory = DropboxClientFactory(config, metadataProvider)

        // Only an account whose stored token matches and does not need a refresh is used, and
        // accounts with no extra data or unreadable data are skipped. The restored credential is
        // not added to the cache.
        val accounts = accountManager.getUserAccountsByType(UserType.DROPBOX).orEmpty()

        for (account in accounts) {
            val extra = accountManager.userExtra(account.id) ?: continue
            val credentialData = deserialize(extra) ?: continue

            if (credentialData.token == token && !credentialData.needsTokenRefresh) {
                return clientFactory.credential(credentialData)
            }
        }
        return null
    }

    @Synchronized
    internal fun forget(accessToken: String) {
        val credential = credentials[accessToken] ?: return
        // Entries are compared by identity, so every alias key registered for this credential is
        // removed as well.
        credentials.entries.removeAll { it.value === credential }
    }
}
