/*
 * Puts a bearer token from TokenManager on outgoing OkHttp requests, and when a response asks for
 * authentication it swaps in a fresh token and retries once. intercept adds the header only to
 * requests that lack one. authenticate invalidates the token that was sent, asks for another, and
 * retries only if the new one differs. Both paths fetch tokens with the same user id and services.
 */
package com.dorderex.noos.android

import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.User
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

internal class AuthenticationInterceptor(
        private val tokenManager: TokenManager,
        private val user: User
) : Authenticator, Interceptor {
    override fun authenticate(route: Route?, response: Response): Request? {
        // One retry only: a 401 to the retried request goes back to the caller.
        if (response.priorResponse() != null) return null
        val request = response.request()
        val authToken = request.header(HEADER_AUTHORIZATION)
        // The header must be longer than "Bearer " (7 chars); substring(7) takes the bare token,
        // e.g. "Bearer abc" gives "abc".
        if (authToken != null && authToken.length > BEARER_AUTH_LENGTH) {
            val oldToken = authToken.substring(BEARER_AUTH_LENGTH)
            tokenManager.invalidateAuthToken(user.id, oldToken)
            val accessToken = tokenManager.authToken(user.id, user.services)
            // If the manager hands back the same token, a retry would fail the same way, so null
            // gives up.
            if (accessToken != oldToken) {
                return addHeaderToRequest(request, accessToken)
            }
            return null
        } else {
            val accessToken = tokenManager.authToken(user.id, user.services)
            return addHeaderToRequest(request, accessToken)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = if (request.header(HEADER_AUTHORIZATION) != null) {
            request
        } else {
            val accessToken = tokenManager.authToken(user.id, user.services)
            addHeaderToRequest(request, accessToken)
        }
        return chain.proceed(newRequest)
    }

    private fun addHeaderToRequest(request: Request, token: String?): Request {
        // header() replaces any Authorization value already on the request rather than adding a
        // second one.
        return request.newBuilder()
                .header(HEADER_AUTHORIZATION, "$BEARER_AUTH_PREFIX$token")
                .build()
    }

    companion object {
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val BEARER_AUTH_PREFIX = "Bearer "
        /**
         * Must equal the length of BEARER_AUTH_PREFIX, which is 7.
         */
        private const val BEARER_AUTH_LENGTH = 7
    }
}
