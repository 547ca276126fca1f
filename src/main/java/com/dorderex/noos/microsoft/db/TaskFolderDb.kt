/*
 * Defines folder-level storage for a sync. It lists new, dirty, deleted and syncable folders,
 * looks up a folder's change key, and applies server folders by insert, update, delete or pruning
 * against a kept id list.
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.TaskFolder
import com.dorderex.noos.microsoft.model.TaskFolderInsert
import com.dorderex.noos.microsoft.model.TaskFolderUpdate
import com.dorderex.noos.ops.SyncData

interface TaskFolderDb {
    fun getNewTaskFolders(data: SyncData): List<TaskFolderInsert>
    fun getDirtyTaskFolders(data: SyncData): List<TaskFolderUpdate>
    fun getDeletedTaskFolders(data: SyncData): List<String>
    fun getSyncableTaskFolders(data: SyncData): List<String>

    fun getTaskFolderChangeKey(data: SyncData, id: String): String?

    fun insert(data: SyncData, folder: TaskFolder)
    fun update(data: SyncData, folder: TaskFolder, localId: String? = null)
    fun deleteEverythingExcept(data: SyncData, ids: List<String>)
    fun delete(data: SyncData, id: String)
}
