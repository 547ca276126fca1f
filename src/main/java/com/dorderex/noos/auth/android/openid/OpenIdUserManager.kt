/*
 * Runs the OpenID authorization-code flow for one user type. addNewUser and authenticate build an
 * authorization request intent for the caller to launch. The caller then passes the returned
 * intent to addNewUserResult or authenticateResult. On a private single-thread executor, those
 * methods exchange the code for tokens, read the user id and email from the ID token payload, and
 * map the granted scopes to UserService values. They then store the account and its serialized
 * auth state in the AndroidAccountManager. Subclasses supply the service configuration, client id,
 * redirect URI and the claim that holds the user id.
 */
package com.dorderex.noos.auth.android.openid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.AddNewUserError
import com.dorderex.noos.auth.android.AddNewUserResult
import com.dorderex.noos.auth.android.AddNewUserSuccess
import com.dorderex.noos.auth.android.AuthenticateError
import com.dorderex.noos.auth.android.UserManagerActions
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.openid.lib.CustomAuthState
import com.dorderex.noos.auth.android.openid.lib.CustomAuthorizationService
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.Executors
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import org.json.JSONObject
import timber.log.Timber
import timber.log.Tree

abstract class OpenIdUserManager(
    private val userType: UserType,
    private val context: Context,
    private val accountManager: AndroidAccountManager
) : UserManagerActions {

    /**
     * Log tag includes the user type name, so each subclass logs under its own tag.
     */
    private val TREE: Tree = Timber.tagged("noos/auth/user/${this.userType.name}")

    protected abstract val serviceConfig: AuthorizationServiceConfiguration
    protected abstract val clientId: String
    protected abstract val redirectUri: Uri
    protected abstract val userIdField: String
    /**
     * These scopes are always requested, and the scope of each requested service is added to them.
     */
    protected open val defaultScopes: List<String> = listOf("openid", "email")

    /**
     * Result handling blocks while it waits for the token callback, so it runs here rather than on
     * the caller's thread, one result at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Logs at debug priority, building the message only when it will be written.
    private inline fun logDebug(throwable: Throwable? = null, message: () -> String) {
        if (TREE.isLoggable(Log.DEBUG, null)) {
            TREE.rawLog(Log.DEBUG, null, throwable, message())
        }
    }

    /**
     * The service is created only to build the intent and is disposed of as soon as the intent
     * exists.
     */
    override fun addNewUser(activity: Activity, type: UserType, services: Set<UserService>): Intent {
        val authIntent = requestBuilder(services)
            .setPrompt(AuthorizationRequest.Prompt.SELECT_ACCOUNT)
            .build()
            .let { request ->
                val authService = CustomAuthorizationService(context)
                authService
                    .getAuthorizationRequestIntent(request)
                    .also {
                        authService.dispose()
                    }
            }

        return authIntent
    }

    override fun addNewUserResult(
        type: UserType,
        services: Set<UserService>,
        result: Intent
    ): Task<AddNewUserResult> {
        // The Task completes with AddNewUserError if the intent holds no authorization response or
        // no token is received.
        return Tasks.call(executor) { handleSuccessResult(result) }
    }

    override fun authenticate(
        activity: Activity,
        id: String,
        services: Set<UserService>
    ): Task<AuthenticateError> {
        // Throws NullPointerException if the account manager has no email for id.
        val email = accountManager.userEmail(id)!!
        val authIntent = requestBuilder(services)
            .setPrompt(AuthorizationRequest.Prompt.SELECT_ACCOUNT)
            .setLoginHint(email)
            .build()
            .let { request ->
                val authService = CustomAuthorizationService(context)
                authService
                    .getAuthorizationRequestIntent(request)
                    .also { authService.dispose() }
            }

        // An existing user is always re-authenticated through the interactive flow, so the intent
        // is handed back inside AuthenticateError for the caller to launch.
        return Tasks.forResult(AuthenticateError(authIntent))
    }

    override fun authenticateResult(
        id: String,
        services: Set<UserService>,
        result: Intent
    ): Task<AddNewUserResult> {
        // Passing id lets a mismatch with the signed-in user be logged and ties any error result
        // to that id.
        return Tasks.call(executor) { handleSuccessResult(result, id) }
    }

    override fun forceAdd(type: UserType, email: String, services: Set<UserService>): String {
        throw UnsupportedOperationException("can't force add OpenId users")
    }

    protected open fun requestBuilder(services: Set<UserService>): AuthorizationRequest.Builder {
        // For example, defaults [openid, email] plus one service with scope S gives [openid,
        // email, S], and duplicates are kept.
        val scopes = defaultScopes.toMutableList()

        for (service in services) {
            scopes.add(service.scope)
        }

        return AuthorizationRequest.Builder(serviceConfig, clientId, ResponseTypeValues.CODE, redirectUri)
            .setScopes(scopes)
            .setState(UUID.randomUUID().toString())
    }

    private fun handleSuccessResult(result: Intent, id: String? = null): AddNewUserResult {
        val response = AuthorizationResponse.fromIntent(result) ?: run {
            return AddNewUserError(id)
        }

        val authService = CustomAuthorizationService(context)

        val tokenRequest = response.createTokenExchangeRequest()
        val callback = TokenCallback()
        authService.performTokenRequest(tokenRequest, NoClientAuthentication.INSTANCE, callback)

        // A null response comes from a failed token request or an interrupted wait, and the stored
        // exception is logged.
        val tokenResponse = try {
            callback.await()
        } finally {
            // The service is needed only for the token exchange, so it is disposed of once it ends.
            authService.dispose()
        } ?: run {
            logDebug(callback.exception()) { "Error receiving token for $id" }
            return AddNewUserError(id)
        }

        logDebug { "Received token response for $id" }

        val (userId, email) = getUserData(tokenResponse)
        // Token response scopes win, then authorization response scopes, and an empty set yields
        // no services.
        val scopes = tokenResponse.scopeSet ?: response.scopeSet ?: setOf()
        val services = UserService.values().filter { scopes.contains(it.scope) }.toSet()
        val state = CustomAuthState(response, tokenResponse, null).serialize()

        // A mismatch is only logged, and the account is still added under the userId from the
        // token.
        if (id != null && id != userId) {
            logDebug { "Wanted to authenticate $id, but did $userId" }
        }

        logDebug { "Adding id = $userId email = $email to users" }
        accountManager.addAccount(userId, email, userType, services, state)
        return AddNewUserSuccess(userId, services)
    }

    protected open fun getUserData(tokenResponse: TokenResponse): UserData {
        // Throws if the token response has no ID token or the payload lacks the id or email claim.
        return parseUserData(tokenResponse.idToken!!)!!
    }

    protected fun parseUserData(idToken: String): UserData? {
        // A JWT has the form header.payload.signature, so exactly two dots are required, otherwise
        // check throws IllegalStateException. For example, "a.b.c" gives start=1, end=3 and part
        // "b".
        val start = idToken.indexOf('.')
        check(start != -1)
        val end = idToken.indexOf('.', start + 1)
        check(end != -1)
        check(idToken.indexOf('.', end + 1) == -1)
        val part = idToken.substring(start + 1, end)
        // the JWT payload is base64url encoded
        val b64bytes = Base64.decode(part, Base64.URL_SAFE)
        val jsonPart = String(b64bytes)
        val json = JSONObject(jsonPart)
        // Returns null when either claim is absent or JSON null.
        if (json.isNull(userIdField) || json.isNull("email")) return null
        val userId = json.getString(userIdField)
        val email = json.getString("email")
        return UserData(userId, email)
    }
}
