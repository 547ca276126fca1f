package com.dorderex.noos.google.db

import android.os.RemoteException
import com.dorderex.noos.google.model.Task
import com.dorderex.noos.google.model.TaskInsert
import com.dorderex.noos.google.model.TaskUpdate
import com.dorderex.noos.ops.SyncData

/**
 * Local store for the tasks of the account's Google task lists, a task named by its Google id and
 * its list's.
 */
interface TaskDb {
    /** Null when the task is not stored. */
    @Throws(RemoteException::class)
    fun getTaskEtag(data: SyncData, listId: String, taskId: String): String?
    @Throws(RemoteException::class)
    fun insert(data: SyncData, listId: String, task: Task)
    @Throws(RemoteException::class)
    fun update(data: SyncData, listId: String, task: Task)
    @Throws(RemoteException::class)
    fun delete(data: SyncData, listId: String, taskId: String)
    /** Removes the list's stored tasks whose Google id is not among the ids. */
    @Throws(RemoteException::class)
    fun deleteEverythingExcept(data: SyncData, listId: String, ids: List<String>)
    /** Tasks the app created in the list; parentId is the parent's local id. */
    @Throws(RemoteException::class)
    fun getNewTasks(data: SyncData, listId: String): List<TaskInsert>
    /** Synced tasks the app changed. */
    @Throws(RemoteException::class)
    fun getDirtyTasks(data: SyncData, listId: String): List<TaskUpdate>
    /** Google ids of the list's tasks the app deleted. */
    @Throws(RemoteException::class)
    fun getDeletedTasks(data: SyncData, listId: String): List<String>
    /** The Google id of the task with the local id; null when it has none yet. */
    @Throws(RemoteException::class)
    fun getSyncId(data: SyncData, localId: String): String?
    /** Gives the uploaded task [localId] the server's id and etag; it is then clean. */
    @Throws(RemoteException::class)
    fun setSynced(data: SyncData, listId: String, localId: String, task: Task)
    /** Epoch millis of the last complete download, 0 for none. */
    fun getUpdatedMin(data: SyncData): Long
    fun setUpdatedMin(data: SyncData, time: Long)
}
