/*
 * The successful outcome of authenticating; it carries no data.
 */
package com.dorderex.noos.auth.android

public object AuthenticateSuccess : AuthenticateResult()
