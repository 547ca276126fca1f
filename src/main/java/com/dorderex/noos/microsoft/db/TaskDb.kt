/*
 * Defines task storage within one folder for a sync: reads of new, dirty and deleted local tasks,
 * a change-key lookup, and writes that apply server tasks. TaskDownloader treats a null change key
 * as "not stored locally".
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.Task
import com.dorderex.noos.microsoft.model.TaskInsert
import com.dorderex.noos.microsoft.model.TaskUpdate
import com.dorderex.noos.ops.SyncData

interface TaskDb {
    fun getNewTasks(data: SyncData, folderId: String): List<TaskInsert>
    fun getDirtyTasks(data: SyncData, folderId: String): List<TaskUpdate>
    fun getDeletedTasks(data: SyncData, folderId: String): List<String>

    fun getTaskChangeKey(data: SyncData, id: String, folderId: String): String?

    fun insert(data: SyncData, task: Task, folderId: String)

    /**
     * TaskDownloader calls this without localId, so the null default applies there.
     */
    fun update(data: SyncData, task: Task, folderId: String, localId: String? = null)

    /**
     * @param ids remote, not local, ids!
     */
    fun deleteEverythingExcept(data: SyncData, folderId: String, ids: List<String>)

    fun delete(data: SyncData, id: String, folderId: String)
}
