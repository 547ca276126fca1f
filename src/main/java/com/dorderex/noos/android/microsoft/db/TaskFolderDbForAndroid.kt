/*
 * Adapts the Android task list store to the TaskFolderDb interface used by folder sync, and each
 * call is scoped to the account taken from the SyncData. The server's folder id is kept in a
 * list's syncId and the folder's change key in its etag, so a local list without a syncId has not
 * yet been created on the server. Dirty lists are split by that test into new folders and changed
 * folders. Folders coming from the server write their name, default flag and change key back into
 * the same store.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.tasks.AndroidTaskListDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.TaskFolderDb
import com.dorderex.noos.microsoft.model.TaskFolder
import com.dorderex.noos.microsoft.model.TaskFolderInsert
import com.dorderex.noos.microsoft.model.TaskFolderUpdate
import com.dorderex.noos.ops.SyncData

class TaskFolderDbForAndroid(private val taskListDb: AndroidTaskListDb) : TaskFolderDb {

    override fun getTaskFolderChangeKey(data: SyncData, id: String): String? {
        // Reads the stored etag, which is the change key from the last sync, for the list with
        // this id.
        return taskListDb.getTaskList(data.account(), id) { it.etag }
    }

    override fun getSyncableTaskFolders(data: SyncData): List<String> {
        // Lists with no syncId are dropped, so only folders that already exist on the server are
        // returned.
        return taskListDb.getTaskLists(data.account()) { it.syncId }.filterNotNull()
    }

    override fun getNewTaskFolders(data: SyncData): List<TaskFolderInsert> {
        return taskListDb.getDirtyTaskLists(data.account()) {
            // A dirty list with no syncId becomes an insert here, and getDirtyTaskFolders skips
            // it, so no dirty list appears in both results.
            if (it.syncId == null) it.toInsert() else null
        }.filterNotNull()
    }

    override fun getDirtyTaskFolders(data: SyncData): List<TaskFolderUpdate> {
        return taskListDb.getDirtyTaskLists(data.account()) {
            if (it.syncId == null) null else it.toUpdate()
        }.filterNotNull()
    }

    override fun getDeletedTaskFolders(data: SyncData): List<String> {
        return taskListDb.getDeletedTaskLists(data.account())
    }

    override fun insert(data: SyncData, folder: TaskFolder) {
        taskListDb.insert(
                data.account(),
                folder.id,
                folder.name,
                0,
                folder.isDefaultFolder,
                TASK_FOLDER_ACCESS_LEVEL,
                TASK_FOLDER_TIME_ZONE,
                folder.changeKey)
    }

    override fun update(data: SyncData, folder: TaskFolder, localId: String?) {
        taskListDb.update(
                data.account(),
                folder.id,
                localId,
                name = Optional.some(folder.name),
                isDefault = Optional.some(folder.isDefaultFolder),
                etag = Optional.some(folder.changeKey))
    }

    override fun delete(data: SyncData, id: String) {
        taskListDb.delete(data.account(), id)
    }

    override fun deleteEverythingExcept(data: SyncData, ids: List<String>) {
        taskListDb.deleteEverythingExcept(data.account(), ids)
    }
}
