/*
 * Serves OpenID access tokens through TokenManager, keeping each user's auth state serialized in
 * the account manager's per-user extra data. authToken loads that state and checks that every
 * requested service's scope was granted. It then returns the cached access token, or performs a
 * blocking refresh and saves the updated state. invalidateAuthToken only marks the state for
 * refresh, so the next authToken call refreshes. When the grant is missing or rejected, the
 * affected services are flagged for re-authentication before UserNotAuthenticatedException is
 * thrown; other failures surface as AuthenticationException or the original exception.
 */
package com.dorderex.noos.auth.android.openid

import android.util.Log
import com.dorderex.noos.auth.AuthenticationException
import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.openid.lib.CustomAuthState
import com.dorderex.noos.auth.android.openid.lib.CustomAuthorizationService
import net.openid.appauth.AuthorizationException
import timber.log.Timber
import timber.log.Tree
import java.util.EnumSet

abstract class OpenIdAuth(
    userType: UserType,
    private val accountManager: AndroidAccountManager,
    private val authService: CustomAuthorizationService
) : TokenManager {
    /**
     * One tag per user type keeps each provider's token log entries apart.
     */
    private val TREE: Tree = Timber.tagged("noos/auth/token/${userType.name}")

    override fun authToken(id: String, vararg services: UserService): String {
        return authToken(id, services.toSet())
    }

    override fun authToken(id: String, services: Set<UserService>): String {
        val authState = state(id)

        if (authState == null) {
            // With no stored state at all, every service is flagged, not only the requested ones.
            accountManager.needsReAuthentication(id, EnumSet.allOf(UserService::class.java))
            log(Log.DEBUG, null, "no state available; removing access")
            throw UserNotAuthenticatedException("no state available; removing access")
        }

        // A null scope set counts as nothing granted, so any non-empty request fails the check
        // below.
        val grantedScopes = authState.scopeSet.orEmpty()
        val requestedScopes = services.map { it.scope }
        if (!grantedScopes.containsAll(requestedScopes)) {
            log(Log.DEBUG, null, "user $id doesn't have access to the necessary scopes")
            log(Log.DEBUG, null, "requested: $requestedScopes; has: $grantedScopes")
            // Flags the union of requested, already granted and stored services; for example
            // requesting {A, B} with only A's scope granted flags A, B and any services the user
            // record lists.
            val grantedServices = grantedScopes.mapNotNull { UserService.fromScope(it) }
            var needsReAuthServices = services + grantedServices

            accountManager.userById(id)
                ?.services
                ?.let { needsReAuthServices += it }

            accountManager.needsReAuthentication(id, needsReAuthServices)
            val msg = "not all services for user $id not enabled, removing access for all"
            throw UserNotAuthenticatedException(msg)
        }

        // The cached token is used only when it exists and has not been marked for refresh by
        // invalidateAuthToken.
        authState.accessToken
            ?.takeUnless { authState.needsTokenRefresh }
            ?.let {
                log(Log.DEBUG, null, "cached token")
                return it
            }

        log(Log.DEBUG, null, "refreshing token")

        val tokenCallback = TokenCallback()
        authService.performTokenRequestBlocking(
            authState.createTokenRefreshRequest(),
            tokenCallback
        )

        // A null response means the request failed, and the cause is then read from exception()
        // below.
        val response = tokenCallback.await()
        if (response != null) {
            authState.update(response, tokenCallback.authException())
            // Clearing the flag lets the next call serve the new token from cache; the state is
            // saved before the null check, so a refreshed state persists even when it holds no
            // access token.
            authState.needsTokenRefresh = false
            saveState(id, authState)
            val accessToken = authState.accessToken
            log(Log.DEBUG, null, "token refresh ok")
            if (accessToken == null) {
                throw AuthenticationException("token null")
            }
            return accessToken
        }

        val exception = tokenCallback.exception()
        if (exception != null) {
            when {
                exception is AuthorizationException -> when (exception.code) {
                    // Both codes mean the refresh grant can no longer be used, so only the
                    // requested services are flagged for re-authentication.
                    AuthorizationException.TokenRequestErrors.INVALID_GRANT.code -> {
                        accountManager.needsReAuthentication(id, services)
                        log(Log.DEBUG, exception, "user not authenticated")
                        throw UserNotAuthenticatedException("user not authenticated", exception)
                    }
                    AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT.code -> {
                        accountManager.needsReAuthentication(id, services)
                        log(Log.DEBUG, exception, "user not authenticated")
                        throw UserNotAuthenticatedException("user not authenticated", exception)
                    }
                    else -> {
                        // Any other authorization error propagates unchanged to the caller.
                        log(Log.DEBUG, exception, "something went wrong")
                        throw exception
                    }
                }
                else -> {
                    // Non-authorization failures, such as network errors, are wrapped in
                    // AuthenticationException.
                    log(Log.ERROR, exception, "error refreshing token")
                    throw AuthenticationException("error refreshing token", exception)
                }
            }
        }

        // Reached only when the callback produced neither a response nor an exception.
        log(Log.ERROR, null, "unknown error")
        throw AuthenticationException("unknown error")
    }

    override fun invalidateAuthToken(id: String, token: String) {
        val authState = state(id)
        // The comparison ensures a stale token, already replaced by a later refresh, does not
        // force another refresh of the current one.
        if (authState != null && authState.accessToken == token) {
            authState.needsTokenRefresh = true
            saveState(id, authState)
            log(Log.DEBUG, null, "invalidated token")
        } else {
            log(Log.DEBUG, null, "token not in use anymore")
        }
    }

    private fun log(priority: Int, throwable: Throwable?, message: String) {
        // Checking isLoggable first skips rawLog entirely for priorities the tree would drop.
        if (TREE.isLoggable(priority, null)) {
            TREE.rawLog(priority, null, throwable, message)
        }
    }

    private fun state(id: String): CustomAuthState? {
        // Returns null when no extra data is stored for the id, which authToken treats as
        // unauthenticated.
        return accountManager.userExtra(id)?.let { deserializeAuthState(it) }
    }

    private fun saveState(id: String, authState: CustomAuthState) {
        accountManager.saveUserExtra(id, authState.serialize())
    }
}
