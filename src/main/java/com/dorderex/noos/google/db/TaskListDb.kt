package com.dorderex.noos.google.db

import android.os.RemoteException
import com.dorderex.noos.google.model.TaskList
import com.dorderex.noos.ops.SyncData

/**
 * Local store for the account's Google task lists, each named by its Google id.
 */
interface TaskListDb {
    /** Google ids of the lists whose tasks sync. */
    @Throws(RemoteException::class)
    fun getSyncableTaskLists(data: SyncData): Collection<String>
    /** Null when the list is not stored. */
    @Throws(RemoteException::class)
    fun getTaskListEtag(data: SyncData, id: String): String?
    @Throws(RemoteException::class)
    fun insert(data: SyncData, taskList: TaskList, primary: Boolean)
    /** A null primary leaves the flag as it is. */
    @Throws(RemoteException::class)
    fun update(data: SyncData, taskList: TaskList, primary: Boolean?)
    @Throws(RemoteException::class)
    fun delete(data: SyncData, id: String)
    /** Removes the stored lists whose Google id is not among the ids. */
    @Throws(RemoteException::class)
    fun deleteEverythingExcept(data: SyncData, ids: List<String>)
    /** Lists the app created, their local id as id. */
    @Throws(RemoteException::class)
    fun getNewTaskLists(data: SyncData): List<TaskList>
    /** Synced lists the app changed. */
    @Throws(RemoteException::class)
    fun getDirtyTaskLists(data: SyncData): List<TaskList>
    /** Google ids of the lists the app deleted. */
    @Throws(RemoteException::class)
    fun getDeletedTaskLists(data: SyncData): List<String>
    /** Gives the new list [localId] the server's id and etag; it is then clean. */
    @Throws(RemoteException::class)
    fun setSynced(data: SyncData, localId: String, taskList: TaskList)
}
