package com.dorderex.noos.android.db.other

import android.accounts.Account

/**
 * Looks up an account's categories.
 */
interface AndroidCategoryDb {

    /** The mapped category of that name, or null when the account has none. */
    fun <T> getCategoryByName(account: Account, name: String, mapper: (AndroidCategory) -> T): T?

    /** The mapped category with that sync id, or null. */
    fun <T> getCategory(account: Account, syncId: String, mapper: (AndroidCategory) -> T): T?

    /** Categories the app added or changed since the last sync. */
    fun <T> getDirtyCategories(account: Account, mapper: (AndroidCategory) -> T): List<T>

    /** Sync ids of the categories the app deleted. */
    fun getDeletedCategories(account: Account): List<String>

    fun insert(account: Account, syncId: String, name: String, color: Int)

    /**
     * Writes the server's values to the category with the local id (without one, the one with the
     * sync id); it is then clean.
     */
    fun update(account: Account, syncId: String, localId: Long?, name: String, color: Int)

    fun delete(account: Account, syncId: String)

    /** Removes the account's synced categories whose sync id is not among the ids. */
    fun deleteEverythingExcept(account: Account, syncIds: List<String>)
}
