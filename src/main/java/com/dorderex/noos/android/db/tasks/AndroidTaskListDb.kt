package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import com.dorderex.noos.android.db.Optional

/**
 * The task lists of a synced account, named by their sync ids.
 */
interface AndroidTaskListDb {

    fun <T> getTaskList(account: Account, syncId: String, mapper: (AndroidTaskList) -> T): T?

    fun <T> getTaskLists(account: Account, mapper: (AndroidTaskList) -> T): List<T>

    /** Lists the app changed or created since the last sync. */
    fun <T> getDirtyTaskLists(account: Account, mapper: (AndroidTaskList) -> T): List<T>

    /** Sync ids of the lists the app deleted. */
    fun getDeletedTaskLists(account: Account): List<String>

    fun insert(account: Account, syncId: String, name: String, color: Int, isDefault: Boolean, accessLevel: Int, timeZone: String, etag: String?)

    /**
     * Sets the sync id and the given values on the list with the local id (without one, the list
     * with the sync id); it is then clean.
     */
    fun update(
        account: Account,
        syncId: String,
        localId: String?,
        name: Optional<String> = Optional.empty(),
        isDefault: Optional<Boolean> = Optional.empty(),
        etag: Optional<String?> = Optional.empty(),
        color: Optional<Int> = Optional.empty()
    )

    fun delete(account: Account, syncId: String)

    /** Removes the account's synced lists whose sync id is not among the ids. */
    fun deleteEverythingExcept(account: Account, syncIds: List<String>)
}
