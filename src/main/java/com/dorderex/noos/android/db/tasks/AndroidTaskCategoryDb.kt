/*
 * Declares reading, adding and removing the categories on synced tasks, each task named by its
 * local id or by its own and its list's sync ids.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account

/**
 * The categories given to synced tasks, in their sort order.
 */
interface AndroidTaskCategoryDb {

    fun <T> getCategories(account: Account, taskLocalId: String, mapper: (AndroidTaskCategory) -> T): List<T>

    fun <T> getCategories(account: Account, taskSyncId: String, taskListSyncId: String, mapper: (AndroidTaskCategory) -> T): List<T>

    fun insert(account: Account, taskSyncId: String, taskListSyncId: String, name: String, sortOrder: Int)

    fun delete(account: Account, localId: String)
}
