package com.dorderex.noos.android.db

import android.accounts.Account

/**
 * One sync state text per account, kept by the calendar provider's SyncState table.
 */
interface AndroidSyncStateDb {

    /** The stored text, or null when the account has none. */
    fun load(account: Account): String?

    /** Replaces the account's text. */
    fun persist(account: Account, json: String)
}
