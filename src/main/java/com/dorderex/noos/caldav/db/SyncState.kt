package com.dorderex.noos.caldav.db

/**
 * Persisted CalDAV sync progress of an account: the sync token of each collection, keyed by the
 * collection's id in the state db (task lists through buildTaskListIdForStateDb).
 */
data class SyncState(
    val eventSyncTokens: Map<String, String?> = emptyMap()
) {
    /** Null both for a collection with no entry and for one stored with a null token. */
    fun eventSyncToken(id: String): String? = eventSyncTokens[id]

    /** A copy with this collection's token replaced; the other collections keep theirs. */
    fun eventCopy(id: String, syncToken: String?): SyncState =
        copy(eventSyncTokens = eventSyncTokens + (id to syncToken))
}
