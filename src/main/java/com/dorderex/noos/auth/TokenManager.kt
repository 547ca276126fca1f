package com.dorderex.noos.auth

import java.io.IOException

/**
 * Hands out access tokens for a stored user. Java callers catch IOException and
 * AuthenticationException around these calls, so both are declared.
 */
public interface TokenManager {

    @Throws(IOException::class, AuthenticationException::class)
    public fun authToken(id: String, vararg services: UserService): String

    @Throws(IOException::class, AuthenticationException::class)
    public fun authToken(id: String, services: Set<UserService>): String

    /**
     * Marks the token as rejected, so the next authToken call fetches a fresh one.
     */
    @Throws(IOException::class, AuthenticationException::class)
    public fun invalidateAuthToken(id: String, token: String)
}
