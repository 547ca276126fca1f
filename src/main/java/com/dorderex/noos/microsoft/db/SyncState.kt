/*
 * Holds persisted sync progress as an optional colors string plus one delta token per calendar id.
 */
package com.dorderex.noos.microsoft.db

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncState(
    val colorsUpdated: String? = null,
    val eventDeltaTokens: Map<String, String?> = emptyMap()
) {

    /**
     * Null both for an unknown calendar and for a token stored as null.
     */
    fun eventDeltaToken(calendarId: String): String? {
        return eventDeltaTokens[calendarId]
    }

    /**
     * Works on a mutable copy, so the receiver's map is left unchanged.
     */
    fun eventCopy(calendarId: String, deltaToken: String?): SyncState {
        val newTokens = eventDeltaTokens.toMutableMap()
        newTokens[calendarId] = deltaToken
        return copy(eventDeltaTokens = newTokens)
    }
}
