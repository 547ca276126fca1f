package com.dorderex.noos.caldav.db

import com.dorderex.noos.ops.SyncData

/**
 * The account's CalDAV sync state.
 */
interface SyncStateDb {

    /** The stored state, or null when there is none yet. */
    fun load(data: SyncData): SyncState?

    /** Stores newSyncState; oldSyncState is what load gave, so an unchanged state may be skipped. */
    fun save(data: SyncData, newSyncState: SyncState, oldSyncState: SyncState?)
}
