/*
 * Failure outcome of authenticating, optionally carrying an Intent that defaults to null.
 */
package com.dorderex.noos.auth.android

import android.content.Intent

public data class AuthenticateError(
    public val intent: Intent? = null
) : AuthenticateResult()
