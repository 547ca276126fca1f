package com.dorderex.noos.google.logic

import android.os.RemoteException
import com.dorderex.noos.google.api.TasksApi
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.google.db.TaskPositionDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import java.io.IOException

/**
 * When the account's positions are dirty, puts each syncing list's tasks on the server in their
 * local order: a group of siblings whose order (or parent) differs from the server's is moved,
 * task by task, each after the one before it. Then the positions are clean; a failure is recorded
 * on the session and ends the operation with ABORT.
 */
class TaskPositionUploader(
    private val taskListDb: TaskListDb,
    private val positionDb: TaskPositionDb,
    private val tasksApi: TasksApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        if (!positionDb.isDirty(data)) return
        try {
            taskListDb.forEachList(data) { upload(data, it) }
        } catch (e: SyncException) {
            data.positionSession.positionUploadFailed = true
            throw e
        }
        positionDb.clearDirty(data)
    }

    private fun upload(data: SyncData, listId: String) {
        val server = HashMap<String, MutableList<Pair<String, String>>>()
        var pageToken: String? = null
        do {
            val page = tasksApi.listPositions(listId, pageToken).send()!!
            for (position in page.items) {
                server.getOrPut(position.parent.orEmpty()) { ArrayList() }.add(position.position to position.id)
            }
            pageToken = page.nextPageToken
        } while (pageToken != null)

        for ((parent, siblings) in positionDb.getPositions(data, listId).groupBy { it.parentId }) {
            val ids = siblings.map { it.syncId }
            val serverIds = server[parent].orEmpty().sortedBy { it.first }.map { it.second }.filter { it in ids }
            if (serverIds == ids) continue
            TREE.d("list $listId: order of parent <$parent> $serverIds -> $ids")
            var previous: String? = null
            for (id in ids) {
                tasksApi.move(listId, id, parent.ifEmpty { null }, previous).send()
                previous = id
            }
        }
    }
}
