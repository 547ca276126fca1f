package com.dorderex.noos.auth

/**
 * The user has to sign in again (or grant the missing services) before a token can be had.
 */
public class UserNotAuthenticatedException : AuthenticationException {

    public constructor(message: String) : super(message)

    public constructor(message: String, cause: Throwable) : super(message, cause)
}
