/*
 * Persists each account's sync state in the local sync-state store as a JSON string, using a Moshi
 * adapter for SyncState. Loading returns null when nothing is stored for the account, and saving
 * skips the write when the new state equals the old one.
 */
package com.dorderex.noos.android.google.db

import android.os.RemoteException
import com.dorderex.noos.android.db.AndroidSyncStateDb
import com.dorderex.noos.google.db.SyncState
import com.dorderex.noos.google.db.SyncStateDb
import com.dorderex.noos.ops.SyncData
import com.squareup.moshi.Moshi
import java.io.IOException
import timber.log.Timber
import timber.log.Tree

/**
 * [SyncState] <-> [AndroidSyncStateDb][com.dorderex.noos.android.db.AndroidSyncStateDb]
 * type adapter. It stores the state as a JSON string using Moshi.
 */
class SyncStateDbForAndroid(
        private val androidDb: AndroidSyncStateDb,
        moshi: Moshi
) : SyncStateDb {
    private val adapter = moshi.adapter<SyncState>(SyncState::class.java)

    private companion object {
        private val TREE: Tree = Timber.tagged("noos/sync/google/android/db")
    }

    @Throws(RemoteException::class, IOException::class)
    override fun load(data: SyncData): SyncState? {
        val json = androidDb.load(data.account()) ?: return null
        // Malformed JSON makes Moshi throw instead of returning a state, and a stored JSON null
        // literal comes back as null.
        return adapter.fromJson(json)
    }

    @Throws(RemoteException::class)
    override fun save(data: SyncData, newSyncState: SyncState, oldSyncState: SyncState?) {
        // The check uses equals; a null old state always differs from the non-null new one, so the
        // first save always persists.
        if (oldSyncState != newSyncState) {
            TREE.d { "saving $newSyncState" }
            androidDb.persist(data.account(), adapter.toJson(newSyncState))
        } else {
            TREE.d { "SyncState didn't change" }
        }
    }
}
