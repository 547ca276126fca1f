package com.dorderex.noos.google.logic

import android.os.RemoteException
import com.dorderex.noos.google.api.TasksApi
import com.dorderex.noos.google.db.TaskDb
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.google.db.TaskPositionDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import java.io.IOException

/**
 * Sends the app's task changes of each syncing list up: deleted tasks are deleted, new ones
 * inserted under their parent (parents first), changed ones replaced. A new or changed task makes
 * the positions dirty, so that [TaskPositionUploader] puts it in its local place. A task that
 * fails is left for the next run and recorded on the session; a refused token ends the run.
 */
class TaskUploader(
    private val taskListDb: TaskListDb,
    private val taskDb: TaskDb,
    private val positionDb: TaskPositionDb,
    private val tasksApi: TasksApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        taskListDb.forEachList(data) { upload(data, it) }
    }

    private fun upload(data: SyncData, listId: String) {
        for (id in taskDb.getDeletedTasks(data, listId)) {
            each(data) {
                tasksApi.delete(listId, id).send()
                taskDb.delete(data, listId, id)
            }
        }
        for (task in taskDb.getNewTasks(data, listId).sortedBy { !it.parentId.isNullOrEmpty() }) {
            each(data) {
                val parent = task.parentId?.takeIf { it.isNotEmpty() }?.let {
                    taskDb.getSyncId(data, it) ?: throw SyncException(false, "parent of ${task.localId} not uploaded")
                }
                taskDb.setSynced(data, listId, task.localId!!, tasksApi.insert(listId, parent, null, task).send()!!)
                positionDb.markDirty(data)
            }
        }
        for (task in taskDb.getDirtyTasks(data, listId)) {
            each(data) {
                taskDb.setSynced(data, listId, task.localId!!, tasksApi.update(listId, task.syncId, task).send()!!)
                positionDb.markDirty(data)
            }
        }
    }

    private fun each(data: SyncData, upload: () -> Unit) {
        try {
            upload()
        } catch (e: SyncException) {
            if (e.reauthenticate) throw e
            TREE.d("upload failed: ${e.message}")
            data.positionSession.uploadFailed = true
        }
    }
}
