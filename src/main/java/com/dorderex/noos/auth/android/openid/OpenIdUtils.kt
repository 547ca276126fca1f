/*
 * Serializes a CustomAuthState to JSON and appends SUFFIX when a token refresh is needed.
 * Deserializing strips the suffix and sets the flag again, so it survives a round trip.
 */
package com.dorderex.noos.auth.android.openid

import com.dorderex.noos.auth.android.openid.lib.CustomAuthState

private val SUFFIX = "!!!true!!!"

fun deserializeAuthState(state: String): CustomAuthState {
    return if (state.endsWith(SUFFIX)) {
        val authState = CustomAuthState.jsonDeserialize(state.dropLast(SUFFIX.length))
        authState.setNeedsTokenRefresh(true)
        authState
    } else {
        CustomAuthState.jsonDeserialize(state)
    }
}

fun CustomAuthState.serialize(): String {
    return this.jsonSerializeString() + if (this.needsTokenRefresh) SUFFIX else ""
}
