package com.dorderex.noos.android.caldav.db

import com.dorderex.noos.android.db.AndroidSyncStateDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.caldav.db.SyncState
import com.dorderex.noos.caldav.db.SyncStateDb
import com.dorderex.noos.ops.SyncData
import com.squareup.moshi.Moshi

/**
 * [SyncState] <-> [AndroidSyncStateDb]: the account's CalDAV state as a JSON string (Moshi).
 */
class SyncStateDbForAndroid(
    private val androidDb: AndroidSyncStateDb,
    moshi: Moshi
) : SyncStateDb {

    private val adapter = moshi.adapter(SyncState::class.java)

    override fun load(data: SyncData): SyncState? =
        androidDb.load(data.account())?.let { adapter.fromJson(it) }

    /** An unchanged state is not written again. */
    override fun save(data: SyncData, newSyncState: SyncState, oldSyncState: SyncState?) {
        if (newSyncState != oldSyncState) {
            androidDb.persist(data.account(), adapter.toJson(newSyncState))
        }
    }
}
