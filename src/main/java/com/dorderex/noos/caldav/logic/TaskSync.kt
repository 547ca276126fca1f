package com.dorderex.noos.caldav.logic

import com.dorderex.noos.caldav.db.TaskListDb
import com.dorderex.noos.ops.MultiDataSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

/**
 * Sync-operation that wraps another sync-operation and for each syncable caldav task list
 * creates a new SyncData by adding the task list id extra and runs the wrapped
 * operation with each of those.
 */
class TaskSync<T : SyncOperation>(
    private val taskListDb: TaskListDb,
    op: T
) : MultiDataSyncOperation(op) {

    /**
     * Each copy carries one list id under "extras.caldav.tasks.taskListId". If there are no
     * syncable lists, the result is an empty list.
     */
    override fun getSyncDatas(data: SyncData): List<SyncData> {
        return taskListDb.getSyncableTaskLists(data).map {
            data.withExtra("extras.caldav.tasks.taskListId", it)
        }
    }
}
