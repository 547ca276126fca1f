/*
 * Turns the asynchronous token-request callback into a blocking call. onTokenRequestCompleted
 * stores the response and error and releases a one-count latch, and await blocks until that
 * happens. If the wait is interrupted, await returns null and keeps the InterruptedException as
 * the exception.
 */
package com.dorderex.noos.auth.android.openid

import com.dorderex.noos.auth.android.openid.lib.CustomAuthorizationService
import java.util.concurrent.CountDownLatch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.TokenResponse

class TokenCallback : CustomAuthorizationService.TokenResponseCallback {

    private val latch: CountDownLatch = CountDownLatch(1)
    private var exception: Exception? = null
    private var tokenResponse: TokenResponse? = null

    override fun onTokenRequestCompleted(resp: TokenResponse?, ex: AuthorizationException?) {
        tokenResponse = resp
        exception = ex
        latch.countDown()
    }

    fun await(): TokenResponse? {
        try {
            latch.await()
        } catch (e: InterruptedException) {
            this.tokenResponse = null
            this.exception = e
        }

        return tokenResponse
    }

    fun exception(): Exception? {
        return exception
    }

    fun authException(): AuthorizationException? {
        // Returns null when the stored exception is an interruption rather than an authorization
        // error.
        return exception as? AuthorizationException
    }
}
