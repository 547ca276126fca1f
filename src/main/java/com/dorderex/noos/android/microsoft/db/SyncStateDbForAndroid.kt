/*
 * Persists the Microsoft sync state as JSON in AndroidSyncStateDb, keyed by the account taken from
 * the SyncData. load parses with a Moshi adapter, and save writes only when the state has changed.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.AndroidSyncStateDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.SyncState
import com.dorderex.noos.microsoft.db.SyncStateDb
import com.dorderex.noos.ops.SyncData
import com.squareup.moshi.Moshi
import timber.log.Timber

internal class SyncStateDbForAndroid(
  private val syncStateDb: AndroidSyncStateDb,
  moshi: Moshi
): SyncStateDb {

  private val adapter = moshi.adapter(SyncState::class.java)

  override fun load(data: SyncData): SyncState? {
    val account = data.account()
    // Null when nothing is stored for the account.
    return syncStateDb.load(account)?.let(adapter::fromJson)
  }

  override fun save(
    data: SyncData,
    newSyncState: SyncState,
    oldSyncState: SyncState?
  ) {
    // Compared through equals, so an unchanged state skips the write and only logs.
    if (oldSyncState != newSyncState) {
      TREE.d("saving $newSyncState")
      val account = data.account()
      syncStateDb.persist(account, adapter.toJson(newSyncState))
    } else {
      TREE.d("SyncState didn't change")
    }
  }

  private companion object {
    private val TREE = Timber.tagged("noos/sync/microsoft/android/db")
  }
}
