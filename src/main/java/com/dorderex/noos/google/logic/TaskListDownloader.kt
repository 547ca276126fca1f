package com.dorderex.noos.google.logic

import android.os.RemoteException
import com.dorderex.noos.google.api.TaskListsApi
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import java.io.IOException

/**
 * Brings the account's task lists down: new ones are stored, changed ones (other etag) updated,
 * and once every page came, stored lists the server no longer has are removed. The server's first
 * list is the account's default list.
 */
class TaskListDownloader(
    private val taskListDb: TaskListDb,
    private val taskListsApi: TaskListsApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        val ids = ArrayList<String>()
        var pageToken: String? = null
        do {
            val page = taskListsApi.list(pageToken).send()!!
            for (taskList in page.items) {
                val primary = ids.isEmpty()
                ids.add(taskList.id)
                val localEtag = taskListDb.getTaskListEtag(data, taskList.id)
                if (localEtag == null) {
                    TREE.d("insert $taskList")
                    taskListDb.insert(data, taskList, primary)
                } else if (data.fullSync || localEtag != taskList.etag) {
                    TREE.d("update $taskList")
                    taskListDb.update(data, taskList, primary)
                }
            }
            pageToken = page.nextPageToken
        } while (pageToken != null)

        taskListDb.deleteEverythingExcept(data, ids)
        data.positionSession.listsDownloaded = true
        TREE.i("received ${ids.size} task lists")
    }
}
