package com.dorderex.noos.google.logic

import android.os.RemoteException
import com.dorderex.noos.google.api.TaskPosition
import com.dorderex.noos.google.api.TasksApi
import com.dorderex.noos.google.db.TaskDb
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.google.db.TaskPositionDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import java.io.IOException
import java.time.Instant

/**
 * Brings the tasks of each syncing list down: all of them on a full or first download (then
 * stored tasks the server no longer has are removed), else those updated since the last complete
 * download. Deleted tasks are removed, new ones stored, changed ones (other etag) updated. Then
 * the list's order comes down when tasks changed, local positions were dirty at the start, or the
 * account needs its initial position download; not when this run's position upload failed, which
 * would drop the local order.
 */
class TaskDownloader(
    private val taskListDb: TaskListDb,
    private val taskDb: TaskDb,
    private val positionDb: TaskPositionDb,
    private val tasksApi: TasksApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        val started = System.currentTimeMillis()
        val lastDownload = taskDb.getUpdatedMin(data)
        // Two seconds back, so that a change made while the last download ran is not missed.
        val updatedMin = if (data.fullSync || lastDownload == 0L) null else Instant.ofEpochMilli(lastDownload - 2000).toString()
        if (updatedMin == null) {
            positionDb.markInitialDownload(data)
        }
        taskListDb.forEachList(data) { download(data, it, updatedMin) }
        // Only a download that went through for every list moves the time on.
        taskDb.setUpdatedMin(data, started)
    }

    private fun download(data: SyncData, listId: String, updatedMin: String?) {
        val session = data.positionSession
        val ids = ArrayList<String>()
        var changed = false
        var pageToken: String? = null
        do {
            val page = tasksApi.listEfficient(listId, true, true, true, pageToken, updatedMin).send()!!
            for (task in page.items) {
                val localEtag = taskDb.getTaskEtag(data, listId, task.id)
                if (task.deleted) {
                    if (localEtag != null) taskDb.delete(data, listId, task.id)
                } else if (localEtag == null) {
                    taskDb.insert(data, listId, task)
                } else if (data.fullSync || localEtag != task.etag) {
                    taskDb.update(data, listId, task)
                } else {
                    ids.add(task.id)
                    continue
                }
                if (!task.deleted) ids.add(task.id)
                changed = true
            }
            pageToken = page.nextPageToken
        } while (pageToken != null)
        if (updatedMin == null) {
            taskDb.deleteEverythingExcept(data, listId, ids)
        }
        TREE.i("list $listId: ${ids.size} tasks stored")
        session.downloadedLists.add(listId)

        if (!session.positionUploadFailed && (changed || session.dirty || positionDb.isInitialDownload(data))) {
            downloadPositions(data, listId)
        }
    }

    private fun downloadPositions(data: SyncData, listId: String) {
        try {
            val positions = ArrayList<TaskPosition>()
            var pageToken: String? = null
            do {
                val page = tasksApi.listPositions(listId, pageToken).send()!!
                positions.addAll(page.items.filter { !it.deleted })
                pageToken = page.nextPageToken
            } while (pageToken != null)
            positionDb.setPositions(data, listId, positions)
        } catch (e: SyncException) {
            if (e.reauthenticate) throw e
            TREE.d("positions of $listId not downloaded: ${e.message}")
            data.positionSession.positionDownloadFailed = true
        }
    }
}
