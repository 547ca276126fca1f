package com.dorderex.noos.android.db.other

import android.accounts.Account
import android.content.ContentProviderClient
import android.database.Cursor
import com.dorderex.noos.android.db.CURSOR_IDENTITY
import com.dorderex.noos.android.db.forSync
import com.welmerel.bc2contract.TasksContract.Categories

/**
 * AndroidCategoryDb over the tasks provider's categories of the account, hiding deleted ones.
 */
internal class RealAndroidCategoryDb(private val tasksClient: ContentProviderClient) : AndroidCategoryDb {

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

    /** Reads the current row in PROJECTION's column order. */
    private class RealAndroidCategory(private val cursor: Cursor) : AndroidCategory {
        override val localId: Long? get() = cursor.getLong(0)
        override val name: String get() = cursor.getString(1)
        override val syncId: String? get() = cursor.getString(2)
        override val color: Int? get() = if (cursor.isNull(3)) null else cursor.getInt(3)
    }

    companion object {
        private val PROJECTION = arrayOf("_categoryId", "name", "sync_external_id", "color")
    }
}
