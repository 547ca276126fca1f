/*
 * Runs the wrapped operation once per syncable task list, each time on a copy of the data with
 * that list's id stored under the task-list extra key.
 */
package com.dorderex.noos.microsoft.logic

import com.dorderex.noos.microsoft.db.ToDoTaskListDb
import com.dorderex.noos.ops.MultiDataSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

class ToDoTaskSync<T : SyncOperation>(
    private val taskListDb: ToDoTaskListDb,
    op: SyncOperation
) : MultiDataSyncOperation(op) {

    override fun getSyncDatas(data: SyncData): List<SyncData> {
        val localLists = taskListDb.getSyncableToDoTaskLists(data)
        return localLists.map { data.withExtra("extras.microsoft.tasks.taskListId", it.id) }
    }
}
