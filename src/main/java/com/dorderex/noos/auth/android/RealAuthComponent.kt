/*
 * Builds the auth objects the app uses. One MetadataProvider and one AndroidAccountManager are
 * shared by every per-type auth and user manager, and PlayServicesAuth and DropboxAuth are each
 * shared by a token manager entry and a user manager entry. The Dropbox client factory, the token
 * manager and the user manager are lazy, so okHttpClient.value is first read when the Dropbox
 * factory or the Microsoft user manager is built. Builder requires both context and okHttpClient
 * before build.
 */
package com.dorderex.noos.auth.android

import android.accounts.AccountManager
import android.content.Context
import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.caldav.CalDavAuth
import com.dorderex.noos.auth.android.account.MetadataProvider
import com.dorderex.noos.auth.android.delegate.DelegatingAuth
import com.dorderex.noos.auth.android.delegate.DelegatingUserManager
import com.dorderex.noos.auth.android.dropbox.DropboxAuth
import com.dorderex.noos.auth.android.dropbox.DropboxClientFactory
import com.dorderex.noos.auth.android.dropbox.DropboxUserManager
import com.dorderex.noos.auth.android.google.PlayServicesAuth
import com.dorderex.noos.auth.android.google.PlayServicesUserManager
import com.dorderex.noos.auth.android.openid.MicrosoftOpenIdAuth
import com.dorderex.noos.auth.android.openid.MicrosoftOpenIdUserManager
import com.dorderex.noos.auth.android.openid.lib.CustomAuthorizationService
import com.dropbox.core.DbxRequestConfig
import com.dorderex.noos.auth.android.dropbox.DropboxHttpRequestor
import okhttp3.OkHttpClient

/**
 * The AuthComponent the application hands out: one account store, and per user type its
 * TokenManager (behind DelegatingAuth) and UserManagerActions (behind DelegatingUserManager).
 * Dropbox requests go through the application's OkHttpClient.
 */
class RealAuthComponent private constructor(
    context: Context,
    okHttpClient: Lazy<OkHttpClient>
) : AuthComponent {

    private val metadataProvider = MetadataProvider(context)
    /**
     * The single account store that every auth and user manager below reads and writes.
     */
    private val accountManager = AndroidAccountManager(metadataProvider, AccountManager.get(context))

    /**
     * Lazy, so the OkHttpClient is not taken until Dropbox is first used.
     */
    private val dropboxClientFactory by lazy {
        val config = DbxRequestConfig.newBuilder("noos/auth")
            .withHttpRequestor(DropboxHttpRequestor(okHttpClient.value))
            .build()
        DropboxClientFactory(config, metadataProvider)
    }
    /**
     * The same instance backs the DROPBOX token entry and DropboxUserManager.
     */
    private val dropboxAuth by lazy { DropboxAuth(context, accountManager, dropboxClientFactory) }
    /**
     * Built eagerly and shared by the GOOGLE_PLAY_SERVICES token entry and
     * PlayServicesUserManager.
     */
    private val playServicesAuth = PlayServicesAuth(context, accountManager)

    /**
     * DelegatingAuth receives the account store and a map of four user types: Google Play
     * services, Microsoft OpenID, Dropbox and CalDAV.
     */
    private val tokenManager: TokenManager by lazy {
        DelegatingAuth(
            accountManager,
            mapOf(
                UserType.GOOGLE_PLAY_SERVICES to playServicesAuth,
                UserType.MICROSOFT_OPEN_ID to
                    MicrosoftOpenIdAuth(accountManager, CustomAuthorizationService(context)),
                UserType.DROPBOX to dropboxAuth,
                UserType.CAL_DAV to CalDavAuth(accountManager)
            )
        )
    }

    /**
     * This map has three user types; CAL_DAV has an entry only in the token map.
     */
    private val userManager: AndroidUserManager by lazy {
        DelegatingUserManager(
            accountManager,
            mapOf(
                UserType.GOOGLE_PLAY_SERVICES to PlayServicesUserManager(accountManager, playServicesAuth),
                UserType.MICROSOFT_OPEN_ID to
                    MicrosoftOpenIdUserManager(metadataProvider, context, accountManager, okHttpClient.value),
                UserType.DROPBOX to
                    DropboxUserManager(metadataProvider, accountManager, dropboxAuth, dropboxClientFactory)
            )
        )
    }

    override fun tokenManager(): TokenManager = tokenManager

    override fun userManager(): AndroidUserManager = userManager

    class Builder : AuthComponent.Builder {
        private var context: Context? = null
        private var okHttpClient: Lazy<OkHttpClient>? = null

        /**
         * Only the application context is kept, so an Activity passed in is not held.
         */
        override fun context(context: Context): Builder = apply { this.context = context.applicationContext }

        override fun okHttpClient(okHttpClient: Lazy<OkHttpClient>): Builder =
            apply { this.okHttpClient = okHttpClient }

        /**
         * Throws IllegalStateException naming the setter that was not called.
         */
        override fun build(): AuthComponent = RealAuthComponent(
            checkNotNull(context) { "context() not set" },
            checkNotNull(okHttpClient) { "okHttpClient() not set" }
        )
    }
}
