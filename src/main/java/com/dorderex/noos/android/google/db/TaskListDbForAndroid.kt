/*
 * Bridges the sync engine's task-list storage to AndroidTaskListDb for one account, locating lists
 * by their sync id. Lists created on the device have no sync id, so they surface through
 * getNewTaskLists keyed by their local id. Rows that have a sync id surface through
 * getDirtyTaskLists instead. setSynced then records the server's etag on the uploaded row.
 */
package com.dorderex.noos.android.google.db

import android.os.RemoteException
import android.provider.CalendarContract.Calendars
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.tasks.AndroidTaskListDb
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.google.model.TaskList
import com.dorderex.noos.ops.SyncData
import java.util.TimeZone

/**
 * Implements TaskListDb over the account's lists in the tasks provider: the Google id is the
 * list's sync id, the title its name; the server's default list is the primary one.
 */
class TaskListDbForAndroid(private val taskListDb: AndroidTaskListDb) : TaskListDb {

    /**
     * Lists never uploaded have no sync id and are dropped, so only lists the server knows are
     * returned.
     */
    @Throws(RemoteException::class)
    override fun getSyncableTaskLists(data: SyncData): Collection<String> =
        taskListDb.getTaskLists(data.account()) { it.syncId }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getTaskListEtag(data: SyncData, id: String): String? =
        taskListDb.getTaskList(data.account(), id) { it.etag.orEmpty() }

    @Throws(RemoteException::class)
    override fun insert(data: SyncData, taskList: TaskList, primary: Boolean) {
        // Downloaded lists are created at owner access level and in the device's default time
        // zone, not in a zone sent by the server.
        taskListDb.insert(data.account(), taskList.id, taskList.title, 0, primary, ACCESS_LEVEL_OWNER,
            TimeZone.getDefault().id, taskList.etag)
    }

    @Throws(RemoteException::class)
    override fun update(data: SyncData, taskList: TaskList, primary: Boolean?) {
        // When no local list has this sync id, nothing is updated and no error is raised.
        val localId = taskListDb.getTaskList(data.account(), taskList.id) { it.localId } ?: return
        // A null primary leaves the stored primary flag as it is, while the title and etag are
        // always written.
        taskListDb.update(data.account(), taskList.id, localId, Optional.some(taskList.title),
            if (primary == null) Optional.empty() else Optional.some(primary), Optional.some(taskList.etag))
    }

    @Throws(RemoteException::class)
    override fun delete(data: SyncData, id: String) = taskListDb.delete(data.account(), id)

    @Throws(RemoteException::class)
    override fun deleteEverythingExcept(data: SyncData, ids: List<String>) =
        taskListDb.deleteEverythingExcept(data.account(), ids)

    @Throws(RemoteException::class)
    override fun getNewTaskLists(data: SyncData): List<TaskList> = taskListDb.getDirtyTaskLists(data.account()) {
        // Until upload, the local id serves as the list's id. A dirty row without a local id makes
        // !! throw.
        if (it.syncId == null) TaskList(id = it.localId!!, title = it.name) else null
    }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDirtyTaskLists(data: SyncData): List<TaskList> = taskListDb.getDirtyTaskLists(data.account()) {
        // Only rows with a sync id become updates, and each carries its stored etag.
        it.syncId?.let { syncId -> TaskList(id = syncId, etag = it.etag, title = it.name) }
    }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDeletedTaskLists(data: SyncData): List<String> = taskListDb.getDeletedTaskLists(data.account())

    @Throws(RemoteException::class)
    override fun setSynced(data: SyncData, localId: String, taskList: TaskList) {
        // Only the etag is written, on the row found through localId together with the server's
        // id.
        taskListDb.update(data.account(), taskList.id, localId, etag = Optional.some(taskList.etag))
    }

    private companion object {
        /** The provider's owner access level (as CalendarContract's). */
        const val ACCESS_LEVEL_OWNER = Calendars.CAL_ACCESS_OWNER
    }
}
