package com.dorderex.noos.microsoft.db

import com.dorderex.noos.ops.SyncData

/**
 * The account's Microsoft sync state (delta tokens per calendar or list).
 */
interface SyncStateDb {

    /** The stored state, or null when there is none yet. */
    fun load(data: SyncData): SyncState?

    /** Stores newSyncState; oldSyncState is what load gave, so an unchanged state may be skipped. */
    fun save(data: SyncData, newSyncState: SyncState, oldSyncState: SyncState?)
}
