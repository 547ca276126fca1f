/*
 * Keeps event categories in the tasks provider's item categories table rather than in the calendar
 * provider, linking each row to an event by the event's local id. Lookups and inserts by sync id
 * first turn it into that local id through the LocalIdCache.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import com.welmerel.bc2contract.TasksContract.Categories

/**
 * AndroidEventCategoryDb over the tasks provider's item categories: rows with isTask 0 whose itemId
 * is the event's local id, in sortOrder.
 */
internal class RealAndroidEventCategoryDb(
    private val tasksClient: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidEventCategoryDb {

    /**
     * Rows are sorted by sortOrder, and the local id is passed as text to match itemId, which
     * insert also writes as text.
     */
    override fun <T> getCategories(account: Account, eventLocalId: Long, mapper: (AndroidEventCategory) -> T): List<T> =
        tasksClient.query(Categories.ITEMS_URI.forSync(account), PROJECTION, SELECTION_EVENT,
            arrayOf(eventLocalId.toString()), "sortOrder").mapRows({ RealAndroidEventCategory(CURSOR_IDENTITY(it)) }, mapper)

    override fun <T> getCategories(account: Account, eventSyncId: String, calendarSyncId: String, mapper: (AndroidEventCategory) -> T): List<T> =
        getCategories(account, localIdCache.localEventId(account, eventSyncId, calendarSyncId), mapper)

    override fun insert(account: Account, eventSyncId: String, calendarSyncId: String, category: String, sortOrder: Int) {
        tasksClient.insert(Categories.ITEMS_URI.forSync(account), ContentValues().apply {
            put("itemId", localIdCache.localEventId(account, eventSyncId, calendarSyncId).toString())
            // isTask 0 marks the row as an event's category, the same filter SELECTION_EVENT reads
            // with.
            put("isTask", 0)
            put("name", category)
            put("sortOrder", sortOrder)
        })
    }

    override fun delete(account: Account, id: Long) {
        // Removes one category row by its _id, the value read back as AndroidEventCategory.id.
        tasksClient.delete(Categories.ITEMS_URI.forSync(account), "_id = ?", arrayOf(id.toString()))
    }

    /** Reads the current row in PROJECTION's column order. */
    private class RealAndroidEventCategory(private val cursor: Cursor) : AndroidEventCategory {
        override val id: Long get() = cursor.getLong(0)
        override val category: String get() = cursor.getString(1).orEmpty()
    }

    companion object {
        private val PROJECTION = arrayOf("_id", "name")
        private const val SELECTION_EVENT = "isTask = 0 AND itemId = ?"
    }
}
