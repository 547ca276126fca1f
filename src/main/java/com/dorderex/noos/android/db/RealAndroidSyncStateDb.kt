/*
 * Stores one text blob per account in the calendar provider's sync state table, converting between
 * String and UTF-8 bytes on each load and persist.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.provider.CalendarContract
import android.provider.SyncStateContract

/**
 * AndroidSyncStateDb over CalendarContract.SyncState: the text is the account's data blob in UTF-8.
 */
internal class RealAndroidSyncStateDb(private val client: ContentProviderClient) : AndroidSyncStateDb {

    /**
     * Null when the provider holds no state for the account.
     */
    override fun load(account: Account): String? =
        SyncStateContract.Helpers.get(client, CalendarContract.SyncState.CONTENT_URI, account)?.toString(Charsets.UTF_8)

    override fun persist(account: Account, json: String) {
        SyncStateContract.Helpers.set(client, CalendarContract.SyncState.CONTENT_URI, account, json.toByteArray(Charsets.UTF_8))
    }
}
