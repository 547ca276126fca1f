package com.dorderex.noos.android.db

import android.accounts.Account

/**
 * The categories of an event in their sort order, found by the event's local id or by its sync id
 * within a calendar sync id.
 */
interface AndroidEventCategoryDb {

    fun <T> getCategories(account: Account, eventLocalId: Long, mapper: (AndroidEventCategory) -> T): List<T>

    fun <T> getCategories(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        mapper: (AndroidEventCategory) -> T
    ): List<T>

    fun insert(account: Account, eventSyncId: String, calendarSyncId: String, category: String, sortOrder: Int)

    fun delete(account: Account, id: Long)
}
