/*
 * Reads and writes an account's categories in the tasks provider; lookups and the writes by sync
 * id also match rows on accountName and accountType. getCategoryByName and getDirtyCategories skip
 * rows whose sync_deleted_flag is set, and getDeletedCategories returns only the sync ids of such
 * rows. Inserts and updates go through values, which writes sync_changed_flag 0, so a row written
 * from the server is not returned by getDirtyCategories until it is flagged changed again.
 */
package com.dorderex.noos.android.db.other

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import com.dorderex.noos.android.db.buildNotInSelection
import com.dorderex.noos.android.db.mapRows
import com.dorderex.noos.android.db.mapSingleRow
import com.dorderex.noos.android.db.CURSOR_IDENTITY
import com.dorderex.noos.android.db.forSync
import com.welmerel.bc2contract.TasksContract.Categories

/**
 * AndroidCategoryDb over the tasks provider's categories of the account, hiding deleted ones.
 */
internal class RealAndroidCategoryDb(private val tasksClient: ContentProviderClient) : AndroidCategoryDb {

    /**
     * Only the first matching row is mapped; if several categories share the name, the provider's
     * row order decides which one that is.
     */
    override fun <T> getCategoryByName(account: Account, name: String, mapper: (AndroidCategory) -> T): T? =
        tasksClient.query(
            Categories.CONTENT_URI.forSync(account),
            PROJECTION,
            "accountName = ? AND accountType = ? AND name = ? AND sync_deleted_flag = 0",
            arrayOf(account.name, account.type, name),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) mapper(RealAndroidCategory(CURSOR_IDENTITY(cursor))) else null
        }

    /**
     * Prefixes the selection with SELECTION_ACCOUNT, so the account name and type come first in
     * the arguments, ahead of args.
     */
    private fun query(account: Account, selection: String, vararg args: String) = tasksClient.query(
        Categories.CONTENT_URI.forSync(account), PROJECTION, "$SELECTION_ACCOUNT AND $selection",
        arrayOf(account.name, account.type, *args), null
    )

    override fun <T> getCategory(account: Account, syncId: String, mapper: (AndroidCategory) -> T): T? =
        query(account, "sync_external_id = ?", syncId).mapSingleRow(::RealAndroidCategory, mapper)

    override fun <T> getDirtyCategories(account: Account, mapper: (AndroidCategory) -> T): List<T> =
        query(account, "sync_changed_flag != 0 AND sync_deleted_flag = 0").mapRows(::RealAndroidCategory, mapper)

    /**
     * Column 2 of PROJECTION is sync_external_id, and rows without one are excluded, so the list
     * holds no nulls.
     */
    override fun getDeletedCategories(account: Account): List<String> =
        query(account, "sync_deleted_flag != 0 AND sync_external_id IS NOT NULL").mapRows({ it }) { it.getString(2) }

    override fun insert(account: Account, syncId: String, name: String, color: Int) {
        tasksClient.insert(Categories.CONTENT_URI.forSync(account), values(syncId, name, color))
    }

    /**
     * A known local id addresses the row by its URI alone; otherwise the row is matched by account
     * and sync id.
     */
    override fun update(account: Account, syncId: String, localId: Long?, name: String, color: Int) {
        if (localId != null) tasksClient.update(Categories.CONTENT_URI.forSync(account, localId.toString()), values(syncId, name, color), null, null)
        else tasksClient.update(Categories.CONTENT_URI.forSync(account), values(syncId, name, color),
            "$SELECTION_ACCOUNT AND sync_external_id = ?", arrayOf(account.name, account.type, syncId))
    }

    override fun delete(account: Account, syncId: String) {
        tasksClient.delete(Categories.CONTENT_URI.forSync(account), "$SELECTION_ACCOUNT AND sync_external_id = ?",
            arrayOf(account.name, account.type, syncId))
    }

    /**
     * The arguments are the two account values followed by every id in order, so three ids give
     * five arguments, which must match the selection built from syncIds.size.
     */
    override fun deleteEverythingExcept(account: Account, syncIds: List<String>) {
        tasksClient.delete(
            Categories.CONTENT_URI.forSync(account),
            buildNotInSelection("$SELECTION_ACCOUNT AND sync_external_id NOT IN (", syncIds.size),
            arrayOf(account.name, account.type, *syncIds.toTypedArray())
        )
    }

    private fun values(syncId: String, name: String, color: Int) = ContentValues().apply {
        put("sync_external_id", syncId)
        put("name", name)
        put("color", color)
        put("sync_changed_flag", 0)
    }

    /** Reads the current row in PROJECTION's column order. */
    private class RealAndroidCategory(private val cursor: Cursor) : AndroidCategory {
        override val localId: Long? get() = cursor.getLong(0)
        override val name: String get() = cursor.getString(1)
        override val syncId: String? get() = cursor.getString(2)
        /**
         * A NULL color reads as null rather than 0.
         */
        override val color: Int? get() = if (cursor.isNull(3)) null else cursor.getInt(3)
    }

    companion object {
        private val PROJECTION = arrayOf("_categoryId", "name", "sync_external_id", "color")
        private const val SELECTION_ACCOUNT = "accountName = ? AND accountType = ?"
    }
}
