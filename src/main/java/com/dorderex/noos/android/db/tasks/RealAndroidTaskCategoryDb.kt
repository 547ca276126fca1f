/*
 * Reads, adds and removes the category rows attached to tasks, always through the account's
 * sync-adapter URI. A task named by its sync id and list sync id is first turned into a local id
 * by LocalIdCache, so both getCategories overloads end in the same query by local id. Only rows
 * with isTask = 1 are read, and inserts set that flag.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapRows
import com.welmerel.bc2contract.TasksContract.Categories

/**
 * The categories given to tasks (Categories.ITEMS_URI), in their sort order.
 */
internal class RealAndroidTaskCategoryDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidTaskCategoryDb {

    /**
     * Reads columns 0 and 1 of the ("_id", "name") projection used in getCategories.
     */
    private class Row(private val cursor: Cursor) : AndroidTaskCategory {
        override val localId: String get() = cursor.getString(0)
        override val name: String get() = cursor.getString(1)
    }

    override fun <T> getCategories(account: Account, taskLocalId: String, mapper: (AndroidTaskCategory) -> T): List<T> =
        client.query(
            Categories.ITEMS_URI.forSync(account), arrayOf("_id", "name"), "itemId = ? AND isTask = 1",
            arrayOf(taskLocalId), "sortOrder ASC"
        ).mapRows(::Row, mapper)

    /**
     * Resolves the sync ids to the local task id, then runs the local-id query.
     */
    override fun <T> getCategories(account: Account, taskSyncId: String, taskListSyncId: String, mapper: (AndroidTaskCategory) -> T): List<T> =
        getCategories(account, localIdCache.localTaskId(account, taskSyncId, taskListSyncId), mapper)

    override fun insert(account: Account, taskSyncId: String, taskListSyncId: String, name: String, sortOrder: Int) {
        client.insert(Categories.ITEMS_URI.forSync(account), ContentValues().apply {
            // Rows are linked to the task by its local id, so the task must already exist in the
            // provider for the cache to resolve it.
            put("itemId", localIdCache.localTaskId(account, taskSyncId, taskListSyncId))
            put("isTask", 1)
            put("name", name)
            put("sortOrder", sortOrder)
        })
    }

    /**
     * The row is addressed by its local id in the URI, so no selection is needed.
     */
    override fun delete(account: Account, localId: String) {
        client.delete(Categories.ITEMS_URI.forSync(account, localId), null, null)
    }
}
