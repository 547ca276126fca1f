package com.dorderex.noos.auth

/**
 * A token could not be obtained. Not an IOException: callers catch both side by side.
 */
public open class AuthenticationException : Exception {

    public constructor(message: String) : super(message)

    public constructor(cause: Throwable) : super(cause)

    public constructor(message: String, cause: Throwable) : super(message, cause)
}
