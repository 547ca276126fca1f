package com.dorderex.noos.auth.android

/**
 * Outcome of authenticating a stored user: AuthenticateSuccess or AuthenticateError.
 */
public sealed class AuthenticateResult
