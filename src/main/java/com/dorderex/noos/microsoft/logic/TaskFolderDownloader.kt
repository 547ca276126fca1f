/*
 * Downloads the account's task folders page by page and reconciles them with the local
 * TaskFolderDb. actualSync drives the paging loop, and downloadFolderPage fetches one page and
 * hands each folder to handleFolder, which inserts, updates or leaves the local row by comparing
 * change keys. Once every page has been read, local folders whose ids were not received are
 * deleted. A failed request ends the sync through a SyncException from handleError.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.TaskFoldersApi
import com.dorderex.noos.microsoft.api.TaskFoldersResponse
import com.dorderex.noos.microsoft.db.TaskFolderDb
import com.dorderex.noos.microsoft.model.TaskFolder
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import okhttp3.HttpUrl
import retrofit2.Response

class TaskFolderDownloader(
    private val folderDb: TaskFolderDb,
    private val foldersApi: TaskFoldersApi
) : AbstractSyncOperation() {

    override fun actualSync(data: SyncData) {
        if (data.fullSync) {
            if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "full folder download")
        } else {
            if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "regular folder download")
        }

        // Collects folder ids from every page; it is the keep-list for the final cleanup, so it is
        // only used after the last page.
        val syncedFolders = mutableListOf<String>()
        var skip: String? = null
        do {
            // A full sync passes true as forceUseServerChangeKey, so every already-known folder is
            // updated from the server, not only the changed ones.
            val response = downloadFolderPage(data, skip, data.fullSync)

            // a next link must carry the skip parameter for the following page
            skip = response.nextLink?.let { HttpUrl.parse(it)?.queryParameter("\$skip")!! }

            response.value.forEach {
                syncedFolders.add(it.id)
            }
        } while (skip != null)

        // all folders are synced
        if (syncedFolders.isNotEmpty()) {
            folderDb.deleteEverythingExcept(data, syncedFolders)
        }
    }

    private fun downloadFolderPage(
        data: SyncData,
        skip: String?,
        forceUseServerChangeKey: Boolean
    ): TaskFoldersResponse {
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "folder-download: skip<$skip>, ignoreChangeKeys<$forceUseServerChangeKey>")
        }

        // The principal name extra takes precedence; without it the request is made for
        // data.userId.
        val principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId
        val response = foldersApi.list(principalName, skip).execute()
        val foldersResponse = response.body()
        // handleError returns Nothing, so after this block foldersResponse is known to be
        // non-null.
        if (!response.isSuccessful || foldersResponse == null) {
            handleError(response)
        }

        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "received ${foldersResponse.value.size} folders")
        }
        foldersResponse.value.forEach { folder ->
            handleFolder(data, folder, forceUseServerChangeKey)
        }

        return foldersResponse
    }

    private fun handleFolder(
        data: SyncData,
        folder: TaskFolder,
        forceUseServerChangeKey: Boolean
    ) {
        val localFolderChangeKey = folderDb.getTaskFolderChangeKey(data, folder.id)
        // A null change key means no local row with this id exists yet.
        if (localFolderChangeKey == null) {
            // unknown folder
            if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "insert $folder")
            folderDb.insert(data, folder)
        } else if (forceUseServerChangeKey || localFolderChangeKey != folder.changeKey) {
            // folder was changed
            if (TREE.isLoggable(Log.DEBUG, null)) {
                TREE.rawLog(Log.DEBUG, null, null, "update $folder; local changeKey $localFolderChangeKey (ignored? $forceUseServerChangeKey)")
            }
            // Reached when a full sync forces it or when the server change key differs from the
            // stored one; equal keys fall through to the no-op branch.
            folderDb.update(data, folder)
        } else {
            if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "nothing $folder")
        }
    }

    /**
     * Only 401 asks for reauthentication; every other code, including a 2xx whose body was null,
     * fails without it and carries the code and error body in the message.
     */
    private fun handleError(response: Response<TaskFoldersResponse>): Nothing {
        when (val code = response.code()) {
            401 -> { // Unauthorized
                throw SyncException(
                    reauthenticate = true,
                    message = "unauthorized: ${response.errorBody()?.string()}"
                )
            }
            else -> { // everything else
                throw SyncException(
                    reauthenticate = false,
                    message = "code: $code body: ${response.errorBody()?.string()}"
                )
            }
        }
    }
}
