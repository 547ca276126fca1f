package com.dorderex.noos.auth.android.dropbox

import com.dorderex.noos.auth.android.account.MetadataProvider
import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.DbxClientV2

/**
 * Builds Dropbox API clients for a token, on the API and web hosts set in the meta-data
 * noos_dropbox_api_host and noos_dropbox_web_host.
 */
class DropboxClientFactory(
    private val config: DbxRequestConfig,
    metadataProvider: MetadataProvider
) {

    private val host = DbxHost(
        metadataProvider.get("noos_dropbox_api_host"),
        DbxHost.DEFAULT.content,
        metadataProvider.get("noos_dropbox_web_host"),
        DbxHost.DEFAULT.notify
    )

    fun getClient(token: String): DbxClientV2 = DbxClientV2(config, token, host)

    /**
     * The credential of a stored state, or null when it holds no token.
     */
    fun credential(state: DropboxAuthState): DbxCredential? = state.token?.let { DbxCredential(it) }
}
