package com.dorderex.noos.google.logic

import android.os.RemoteException
import com.dorderex.noos.google.api.TaskListsApi
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import java.io.IOException

/**
 * Sends the app's task-list changes up: deleted lists are deleted on the server and then locally,
 * new ones inserted (they take the server's id), changed ones renamed.
 */
class TaskListUploader(
    private val taskListDb: TaskListDb,
    private val taskListsApi: TaskListsApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        for (id in taskListDb.getDeletedTaskLists(data)) {
            TREE.d("delete list $id")
            taskListsApi.delete(id).send()
            taskListDb.delete(data, id)
        }
        for (taskList in taskListDb.getNewTaskLists(data)) {
            TREE.d("insert list $taskList")
            taskListDb.setSynced(data, taskList.id, taskListsApi.insert(mapOf("title" to taskList.title)).send()!!)
        }
        for (taskList in taskListDb.getDirtyTaskLists(data)) {
            TREE.d("update list $taskList")
            taskListDb.update(data, taskListsApi.patch(taskList.id, mapOf("title" to taskList.title)).send()!!, null)
        }
    }
}
