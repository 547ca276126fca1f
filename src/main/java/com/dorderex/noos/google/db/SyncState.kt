/*
 * Holds sync progress in a form Moshi can serialise: one calendar sync token and etag, plus event
 * sync tokens and etags kept in maps keyed by calendar id.
 */
package com.dorderex.noos.google.db

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncState(
    val colorsUpdated: String? = null,
    val calendarSyncToken: String? = null,
    val calendarEtag: String? = null,
    val eventSyncTokens: Map<String, String?> = emptyMap(),
    val eventEtags: Map<String, String?> = emptyMap()
) {
    fun eventSyncToken(calendarId: String) = eventSyncTokens[calendarId]
    fun eventEtag(calendarId: String) = eventEtags[calendarId]

    /**
     * Both maps are copied, so the receiver is left unchanged. For example, tokens {a=t1} with
     * eventCopy("b", "t2", null) gives tokens {a=t1, b=t2} and etags holding b mapped to null.
     */
    fun eventCopy(calendarId: String, syncToken: String?, etag: String?): SyncState {
        val newTokens = eventSyncTokens.toMutableMap().apply {
            put(calendarId, syncToken)
        }
        val newEtags = eventEtags.toMutableMap().apply {
            put(calendarId, etag)
        }

        return copy(
            eventSyncTokens = newTokens,
            eventEtags = newEtags
        )
    }
}
