package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.tasks.AndroidTaskListDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.ToDoTaskListDb
import com.dorderex.noos.microsoft.model.ToDoTaskList
import com.dorderex.noos.ops.SyncData

/**
 * To Do lists are the mailbox's task folders under their To Do ids, so they are the account's
 * Android task lists with that id as sync id, as the task folders keep them.
 */
class ToDoTaskListDbForAndroid(private val taskListDb: AndroidTaskListDb) : ToDoTaskListDb {

    /** Lists not yet on the server; each carries its local id. */
    override fun getNewToDoTaskLists(data: SyncData): List<ToDoTaskList> = taskListDb.getDirtyTaskLists(data.account()) {
        if (it.syncId == null) ToDoTaskList(it.localId!!, it.name) else null
    }.filterNotNull()

    override fun getDirtyToDoTaskLists(data: SyncData): List<ToDoTaskList> = taskListDb.getDirtyTaskLists(data.account()) {
        it.syncId?.let { id -> ToDoTaskList(id, it.name) }
    }.filterNotNull()

    override fun getDeletedToDoTaskLists(data: SyncData): List<ToDoTaskList> =
        taskListDb.getDeletedTaskLists(data.account()).map { ToDoTaskList(it) }

    override fun getToDoTaskListChangeKey(data: SyncData, id: String): String? =
        taskListDb.getTaskList(data.account(), id) { it.etag }

    /** Lists without a sync id exist only on the device and are left out. */
    override fun getSyncableToDoTaskLists(data: SyncData): List<ToDoTaskList> = taskListDb.getTaskLists(data.account()) {
        it.syncId?.let { id -> ToDoTaskList(id, it.name) }
    }.filterNotNull()

    override fun insert(data: SyncData, toDoTaskList: ToDoTaskList) {
        taskListDb.insert(data.account(), toDoTaskList.id, toDoTaskList.displayName.orEmpty(), 0, false,
            TASK_FOLDER_ACCESS_LEVEL, TASK_FOLDER_TIME_ZONE, null)
    }

    override fun update(data: SyncData, toDoTaskList: ToDoTaskList, localId: String?) {
        taskListDb.update(data.account(), toDoTaskList.id, localId, name = Optional.some(toDoTaskList.displayName.orEmpty()))
    }

    override fun delete(data: SyncData, id: String) {
        taskListDb.delete(data.account(), id)
    }

    override fun deleteEverythingExcept(data: SyncData, ids: List<String>) {
        taskListDb.deleteEverythingExcept(data.account(), ids)
    }
}
