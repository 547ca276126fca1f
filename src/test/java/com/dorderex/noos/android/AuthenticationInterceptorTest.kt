/*
 * Drives an AuthenticationInterceptor, which acts as both interceptor and authenticator, against a
 * mock server with four queued responses over two calls. A fake token manager issues a new token
 * after each invalidation. The test expects the current token as a bearer header, and after a 401
 * one invalidation and one retry with the next token.
 */
package com.dorderex.noos.android

import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthenticationInterceptorTest {
    /** Hands out "t1", then a new token after each invalidation of the current one. */
    private val tokens = object : TokenManager {
        // The number after "t" in the current token; it rises only when the current token is
        // invalidated, so invalidating a stale token again skips no number.
        var generation = 1
        val invalidated = mutableListOf<String>()
        // The vararg overload forwards to the set overload, so both return the same token.
        override fun authToken(id: String, vararg services: UserService) = authToken(id, services.toSet())
        override fun authToken(id: String, services: Set<UserService>) = "t$generation"
        override fun invalidateAuthToken(id: String, token: String) {
            invalidated += token
            if (token == "t$generation") generation++
        }
    }
    private val user = User("u1", UserType.MICROSOFT_OPEN_ID, "a@b.c", setOf(UserService.MICROSOFT_CALENDAR), emptySet(), null)
    /**
     * An empty queue answers at once instead of waiting, so an unexpected extra request cannot
     * hang the test.
     */
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }
    private val interceptor = AuthenticationInterceptor(tokens, user)
    /**
     * The same object is registered twice, so OkHttp hands 401 responses to its authenticator
     * side.
     */
    private val client = OkHttpClient.Builder().addInterceptor(interceptor).authenticator(interceptor).build()

    @After
    fun tearDown() = server.shutdown()

    private fun get() = client.newCall(Request.Builder().url(server.url("/me")).build()).execute().code()

    @Test
    fun retriesA401OnceWithAFreshToken() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(200))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))

        assertEquals(200, get())
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer t2", server.takeRequest().getHeader("Authorization"))
        // Only the refused token was invalidated, which raised the generation from 1 to 2.
        assertEquals(listOf("t1"), tokens.invalidated)

        // A second refusal of the fresh token goes back to the caller.
        assertEquals(401, get())
        assertEquals("Bearer t2", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer t3", server.takeRequest().getHeader("Authorization"))
        // Four requests in total: no third try follows the second 401.
        assertEquals(4, server.requestCount)
    }
}
