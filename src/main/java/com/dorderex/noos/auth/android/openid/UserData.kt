/*
 * Holds the user id and email read from an ID token.
 */
package com.dorderex.noos.auth.android.openid

data class UserData(val id: String, val email: String)
