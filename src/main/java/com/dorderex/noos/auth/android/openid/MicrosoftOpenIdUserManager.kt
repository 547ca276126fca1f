/*
 * Sets up Microsoft OpenID sign-in from app metadata and works out the signed-in user's id and
 * email after a token exchange. getUserData first tries to read the user from the ID token. Only
 * when that yields nothing does it make a blocking HTTP call to the profile endpoint, using the
 * access token. That response supplies the id and an email-like name.
 */
package com.dorderex.noos.auth.android.openid

import android.content.Context
import android.net.Uri
import com.dorderex.noos.auth.AuthenticationException
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.account.MetadataProvider
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MicrosoftOpenIdUserManager(
    metadataProvider: MetadataProvider,
    context: Context,
    accountManager: AndroidAccountManager,
    private val okHttpClient: OkHttpClient
) : OpenIdUserManager(UserType.MICROSOFT_OPEN_ID, context, accountManager) {

    override val clientId = metadataProvider.get("noos_microsoft_client_id")
    override val redirectUri = Uri.parse(metadataProvider.get("noos_microsoft_redirect_url"))
    /**
     * No registration endpoint is given. The default "common" tenant path serves both
     * organisational and personal accounts.
     */
    override val serviceConfig = AuthorizationServiceConfiguration(
        Uri.parse(metadataProvider.get("noos_microsoft_authorize_url")),
        Uri.parse(metadataProvider.get("noos_microsoft_token_url")),
        null
    )
    override val defaultScopes = DEFAULT_SCOPES

    override val userIdField: String = "oid"

    /**
     * HttpUrl.parse returns null for a malformed URL, so a bad metadata value makes construction
     * fail at once rather than at the first lookup.
     */
    private val meUrl = HttpUrl.parse(metadataProvider.get("noos_microsoft_me_url"))!!

    override fun getUserData(tokenResponse: TokenResponse): UserData {
        // The early return fires only when an ID token is present and parseUserData gives a
        // non-null result; otherwise control falls through to the network lookup.
        tokenResponse.idToken
            ?.let(::parseUserData)
            ?.let { return it }

        val userInfoRequest = Request.Builder()
            .get().url(meUrl)
            .header("Authorization", "Bearer ${tokenResponse.accessToken}")
            .build()

        // execute() is synchronous, so this method must be called off the Android main thread.
        val userInfoResponse = okHttpClient.newCall(userInfoRequest).execute()
        if (!userInfoResponse.isSuccessful) {
            throw AuthenticationException("Not able to obtain user info ${userInfoResponse.body()?.string()}")
        }
        val obj = JSONObject(userInfoResponse.body()?.string())
        val userId = obj.getString("id")

        // isNull is true for a missing key or a JSON null; for example
        // {"id":"x","mail":null,"userPrincipalName":"a@b"} gives UserData("x", "a@b").
        return if (!obj.isNull("mail")) {
            UserData(userId, obj.getString("mail"))
        } else {
            UserData(userId, obj.getString("userPrincipalName"))
        }
    }

    companion object {
        /**
         * offline_access is what makes the server issue a refresh token, and User.Read covers the
         * profile call made in getUserData.
         */
        private val DEFAULT_SCOPES = listOf(
            "openid",
            "email",
            "offline_access",
            "User.Read"
        )
    }
}
