/*
 * Pushes local task-folder changes to the server in three passes: new folders are created, dirty
 * ones updated and deleted ones removed, each list read from TaskFolderDb just before its pass.
 * After each successful call the local row is brought in line with the server reply or removed. A
 * 404 on update or delete means the folder is gone on the server and only drops it locally. Any
 * other failure throws a SyncException, which ends the run and skips the remaining folders of this
 * run.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.TaskFoldersApi
import com.dorderex.noos.microsoft.db.TaskFolderDb
import com.dorderex.noos.microsoft.model.TaskFolder
import com.dorderex.noos.microsoft.model.TaskFolderInsert
import com.dorderex.noos.microsoft.model.TaskFolderUpdate
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import retrofit2.Response

class TaskFolderUploader(
    private val folderDb: TaskFolderDb,
    private val foldersApi: TaskFoldersApi
) : AbstractSyncOperation() {

    override fun actualSync(data: SyncData) {
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "folder upload; full: ${data.fullSync}")

        // New folders go first; the dirty and deleted lists are queried only after this pass has
        // written its results back.
        val newFolders = folderDb.getNewTaskFolders(data)
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "${newFolders.size} new folders")
        newFolders.forEach { createTaskFolder(data, it) }

        val dirtyFolders = folderDb.getDirtyTaskFolders(data)
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "${dirtyFolders.size} dirty folders")
        dirtyFolders.forEach { updateTaskFolder(data, it) }

        val deletedFolders = folderDb.getDeletedTaskFolders(data)
        if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "${deletedFolders.size} deleted folders")
        deletedFolders.forEach { deleteTaskFolder(data, it) }
    }

    private fun createTaskFolder(data: SyncData, folder: TaskFolderInsert) {
        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "insert $folder with $folder")
        // Same account selection as every call here: the principal name extra, else data.userId.
        val principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId
        val response = foldersApi.create(principalName, folder).execute()
        val newFolder = response.body()
        // handleCreationError returns Nothing, so newFolder is non-null past this check.
        if (!response.isSuccessful || newFolder == null) {
            handleCreationError(response)
        }

        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "create response $newFolder")
        // The server reply is stored on the local row identified by localId, linking the local
        // folder to its server copy.
        folderDb.update(data, newFolder, folder.localId)
    }

    private fun updateTaskFolder(data: SyncData, folder: TaskFolderUpdate) {
        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "update $folder")
        val principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId
        val response = foldersApi.update(principalName, folder.id, folder).execute()
        val newFolder = response.body()
        if (!response.isSuccessful || newFolder == null) {
            // A 404 means the folder no longer exists on the server, so the local copy is dropped
            // and nothing is stored; this early return keeps 404 from reaching handleUpdateError.
            if (response.code() == 404) {// Not found
                if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "folder not found... deleting it locally")
                folderDb.delete(data, folder.id)
                return
            }
            handleUpdateError(response)
        }

        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "update response $newFolder")
        // Stores the returned folder so the local row matches the server after the update.
        folderDb.update(data, newFolder)
    }

    private fun deleteTaskFolder(data: SyncData, id: String) {
        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "deleting $id")
        val principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId
        val response = foldersApi.delete(principalName, id).execute()
        // A 404 counts as success because the folder is already gone remotely.
        if (!response.isSuccessful &&
            response.code() != 404) { // Not found
            handleDeletionError(response)
        }

        // Only reached when the server delete succeeded or reported 404; any other failure has
        // thrown above and the local row is kept.
        folderDb.delete(data, id)
    }

    /**
     * Only 401 requests reauthentication; all other codes, including a 2xx with no body, carry the
     * code and error body in the message.
     */
    private fun handleCreationError(response: Response<TaskFolder>): Nothing {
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

    private fun handleUpdateError(response: Response<TaskFolder>): Nothing {
        // Guard for the case updateTaskFolder already returns on before calling this.
        if (response.code() == 404) { // Not found
            throw AssertionError("should already be handled")
        }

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

    private fun handleDeletionError(response: Response<Unit>): Nothing {
        // deleteTaskFolder never calls this for 404, since it treats that code as success.
        if (response.code() == 404) { // Not found
            throw AssertionError("should already be handled")
        }

        when (val code = response.code()) {
            401 -> { // Unauthorized
                throw SyncException(
                    reauthenticate = true,
                    message = "unauthorized: ${response.errorBody()?.string()}"
                )
            }
            else -> { // everything else
                // Any non-401 failure ends the whole upload run without reauthentication.
                throw SyncException(
                    reauthenticate = false,
                    message = "code: $code body: ${response.errorBody()?.string()}"
                )
            }
        }
    }
}
