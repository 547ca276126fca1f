/*
 * Uploads in three passes over the category store, each reading its own pending set and making one
 * request per category. Every helper either writes the server's answer back or ends the whole
 * operation through handleError, so one failure stops all the passes that follow.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.CategoriesApi
import com.dorderex.noos.microsoft.db.CategoryDb
import com.dorderex.noos.microsoft.model.CategoryInsert
import com.dorderex.noos.microsoft.model.CategoryUpdate
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import retrofit2.Response

/**
 * Pushes the account's local category changes to the mailbox's master categories: new ones, then
 * changed colours, then deleted ones. Each server answer is written back to the local row.
 */
class CategoryUploader(
    private val categoryDb: CategoryDb,
    private val categoriesApi: CategoriesApi
) : AbstractSyncOperation() {

    /**
     * Each pending set is read only when its pass starts, so the dirty and deleted sets are read
     * after every create has been written back.
     */
    override fun actualSync(data: SyncData) {
        val principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId

        val newCategories = categoryDb.getNewCategories(data)
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "${newCategories.size} new categories")
        newCategories.forEach { createCategory(data, principalName, it) }

        val dirtyCategories = categoryDb.getDirtyCategories(data)
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "${dirtyCategories.size} dirty categories")
        dirtyCategories.forEach { updateCategory(data, principalName, it) }

        val deletedCategories = categoryDb.getDeletedCategories(data)
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "${deletedCategories.size} deleted categories")
        deletedCategories.forEach { deleteCategory(data, principalName, it) }
    }

    private fun createCategory(data: SyncData, principalName: String, category: CategoryInsert) {
        val response = categoriesApi.create(principalName, category).execute()
        val created = response.body()
        // handleError returns Nothing, so past this line created is smart-cast to non-null; the
        // local row to rewrite is found by the insert's localId.
        if (!response.isSuccessful || created == null) handleError(response)
        categoryDb.update(data, created, category.localId)
    }

    private fun updateCategory(data: SyncData, principalName: String, category: CategoryUpdate) {
        val response = categoriesApi.update(principalName, category.id, category).execute()
        val updated = response.body()
        if (!response.isSuccessful || updated == null) {
            // gone on the server: the local copy goes too
            if (response.code() == 404) {
                categoryDb.delete(data, category.id)
                return
            }
            // Any other failure, including a successful answer with no body, ends the operation.
            handleError(response)
        }
        categoryDb.update(data, updated)
    }

    private fun deleteCategory(data: SyncData, principalName: String, id: String) {
        val response = categoriesApi.delete(principalName, id).execute()
        // 404: already gone on the server
        if (!response.isSuccessful && response.code() != 404) handleError(response)
        // Reached on success or on 404, so the local row is removed either way.
        categoryDb.delete(data, id)
    }

    /**
     * Maps a failed answer to a SyncException: 401 sets reauthenticate, which
     * AbstractSyncOperation rethrows, and any other code aborts the run. Its Nothing return type
     * lets callers smart-cast after calling it.
     */
    private fun handleError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        else throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
    }
}
