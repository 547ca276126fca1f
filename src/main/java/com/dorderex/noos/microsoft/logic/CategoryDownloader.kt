/*
 * Runs one download pass of the master categories: a single list request and its error mapping,
 * then an upsert for each category, then one pruning call. All state lives in the injected stores,
 * and nothing is kept between runs.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.CategoriesApi
import com.dorderex.noos.microsoft.db.CategoryDb
import com.dorderex.noos.microsoft.db.ColorDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException

/**
 * Brings the mailbox's master categories down: each is inserted or updated locally and its colour
 * kept for the account; local categories the server no longer has are removed.
 */
class CategoryDownloader(
    private val categoryDb: CategoryDb,
    private val colorDb: ColorDb,
    private val categoriesApi: CategoriesApi
) : AbstractSyncOperation() {

    override fun actualSync(data: SyncData) {
        // Falls back to the user's own id when no shared-mailbox principal name was put in the
        // extras.
        val principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId
        val response = categoriesApi.list(principalName).execute()
        val result = response.body()
        if (!response.isSuccessful || result == null) {
            val code = response.code()
            // A 401 asks for a new sign-in, which AbstractSyncOperation rethrows to the
            // orchestrator; any other failure, including a success with no body, only aborts the
            // run.
            if (code == 401) throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
            else throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "received ${result.value.size} categories")

        result.value.forEach {
            if (categoryDb.doesCategoryExist(data, it.id)) categoryDb.update(data, it)
            else categoryDb.insert(data, it)
            colorDb.setCategoryColors(data, it)
        }
        // Runs after the loop, so the kept ids are exactly those just inserted or updated.
        categoryDb.deleteEverythingExcept(data, result.value.map { it.id })
    }
}
