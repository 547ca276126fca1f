/*
 * Downloads one folder's tasks from the tasks API, one page at a time. Each task is compared to
 * its stored change key, then inserted, updated or left alone. Attachments are fetched for flagged
 * tasks and pruned to the server's list. After the last page, local tasks whose remote ids were
 * not seen are deleted. A full sync forces every existing task to update. A failed or empty
 * response aborts with a SyncException that marks a 401 separately.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.TaskAttachmentsResponse
import com.dorderex.noos.microsoft.api.TasksApi
import com.dorderex.noos.microsoft.api.TasksResponse
import com.dorderex.noos.microsoft.db.TaskAttachmentDb
import com.dorderex.noos.microsoft.db.TaskDb
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.Task
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException

import okhttp3.HttpUrl

import retrofit2.Response

class TaskDownloader(
    private val taskDb: TaskDb,
    private val attachmentDb: TaskAttachmentDb,
    private val tasksApi: TasksApi
) : AbstractSyncOperation() {

    /**
     * Required extras:
     * - `extras.microsoft.tasks.folderId`
     */
    override fun actualSync(data: SyncData) {
        if (data.fullSync) {
            val tree = TREE
            if (tree.isLoggable(Log.INFO, null)) tree.rawLog(Log.INFO, null, null, "full task download")
        } else {
            val tree = TREE
            if (tree.isLoggable(Log.INFO, null)) tree.rawLog(Log.INFO, null, null, "regular task download")
        }
        // Collects remote ids across every page, so pruning happens only after the final page.
        val remoteIds = mutableListOf<String>()

        var skip: String? = null
        do {
            val page = downloadTaskPage(data, skip, data.fullSync)
            // The next page's $skip query parameter becomes the skip token. A response without
            // nextLink ends the loop. An unparsable link, or one lacking $skip, throws
            // NullPointerException through the !!.
            skip = page.nextLink?.let { HttpUrl.parse(it)?.queryParameter("\$skip")!! }
            remoteIds += page.value.map(Task::id)
        } while (skip != null)

        // When the server returns no tasks at all, nothing is pruned and local tasks stay.
        if (remoteIds.isNotEmpty()) {
            taskDb.deleteEverythingExcept(
                data,
                data.extras.getValue("extras.microsoft.tasks.folderId") as String,
                remoteIds
            )
        }
    }

    /**
     * ignoreChangeKeys is data.fullSync when called from actualSync.
     */
    private fun downloadTaskPage(data: SyncData, skip: String?, ignoreChangeKeys: Boolean): TasksResponse {
        val tree = TREE
        if (tree.isLoggable(Log.INFO, null)) {
            tree.rawLog(Log.INFO, null, null, "task-download: skip<$skip>, ignoreChangeKeys<$ignoreChangeKeys>")
        }
        // The user path segment is the principalName extra when present, else data.userId.
        // getValue throws NoSuchElementException if the folderId extra is missing.
        val resp = tasksApi.list(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            data.extras.getValue("extras.microsoft.tasks.folderId") as String,
            skip
        ).execute()

        val body = resp.body()
        // handleError returns Nothing, so body is known non-null past this line.
        if (!resp.isSuccessful || body == null) handleError(resp)

        if (tree.isLoggable(Log.INFO, null)) tree.rawLog(Log.INFO, null, null, "received ${body.value.size} tasks")
        // Each task is stored before its attachments are processed.
        body.value.forEach {
            handleTask(data, it, ignoreChangeKeys)
            // Attachments of tasks whose hasAttachments flag is false are neither fetched nor
            // pruned.
            if (it.hasAttachments) downloadAttachments(data, it)
        }

        return body
    }

    private fun handleTask(data: SyncData, task: Task, ignoreChangeKeys: Boolean) {
        val localChangeKey = taskDb.getTaskChangeKey(
            data,
            task.id,
            data.extras.getValue("extras.microsoft.tasks.folderId") as String
        )

        when {
            // No stored change key means the task is new locally, so it is inserted even during a
            // full sync.
            localChangeKey == null -> {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) tree.rawLog(Log.DEBUG, null, null, "insert $task")
                taskDb.insert(
                    data,
                    task,
                    data.extras.getValue("extras.microsoft.tasks.folderId") as String
                )
            }
            // Example: stored key "A", remote "B" gives an update; equal keys give an update only
            // on a full sync, otherwise nothing.
            ignoreChangeKeys || localChangeKey != task.changeKey -> {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) {
                    tree.rawLog(Log.DEBUG, null, null,
                        "update $task; local changeKey $localChangeKey (ignored? $ignoreChangeKeys)")
                }
                taskDb.update(
                    data,
                    task,
                    data.extras.getValue("extras.microsoft.tasks.folderId") as String
                )
            }
            else -> {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) tree.rawLog(Log.DEBUG, null, null, "nothing $task")
            }
        }
    }

    /**
     * Lists one task's attachments, inserts unknown ones, then removes stored ones the server no
     * longer returns.
     */
    private fun downloadAttachments(data: SyncData, task: Task) {
        val tree = TREE
        if (tree.isLoggable(Log.INFO, null)) tree.rawLog(Log.INFO, null, null, "task-attachment-download: ${task.id}")
        val resp = tasksApi.listAttachments(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            task.id
        ).execute()

        val body = resp.body()
        if (!resp.isSuccessful || body == null) handleAttachmentError(resp)

        if (tree.isLoggable(Log.INFO, null)) tree.rawLog(Log.INFO, null, null, "received ${body.value.size} tasks")
        body.value.forEach {
            handleAttachment(data, task, it)
        }

        // Unlike the task pruning, this runs even when the listing is empty, so an empty listing
        // removes all stored attachments for the task.
        attachmentDb.deleteEverythingExcept(
            data,
            task.id,
            data.extras.getValue("extras.microsoft.tasks.folderId") as String,
            body.value.map(ReferenceAttachment::id)
        )
    }

    private fun handleAttachment(data: SyncData, task: Task, attachment: ReferenceAttachment) {
        // Only existence is checked, so this method never updates an attachment that is already
        // stored.
        val exist = attachmentDb.doesAttachmentExist(
            data,
            attachment.id,
            task.id,
            data.extras.getValue("extras.microsoft.tasks.folderId") as String
        )

        when {
            !exist -> {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) tree.rawLog(Log.DEBUG, null, null, "insert $attachment")
                attachmentDb.insert(
                    data,
                    attachment,
                    task.id,
                    data.extras.getValue("extras.microsoft.tasks.folderId") as String
                )
            }
            else -> {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) tree.rawLog(Log.DEBUG, null, null, "nothing $attachment")
            }
        }
    }

    /**
     * The first SyncException argument is true only for status 401. A successful status with an
     * empty body also lands in the second throw.
     */
    private fun handleAttachmentError(resp: Response<TaskAttachmentsResponse>): Nothing {
        val status = resp.code()
        if (status == 401) throw SyncException(true, "unauthorized: ${resp.errorBody()?.string()}")
        throw SyncException(false, "code: $status body: ${resp.errorBody()?.string()}")
    }

    /**
     * Same mapping as for attachments. For example, 500 yields "code: 500 body: …" with the flag
     * false.
     */
    private fun handleError(resp: Response<TasksResponse>): Nothing {
        val status = resp.code()
        if (status == 401) throw SyncException(true, "unauthorized: ${resp.errorBody()?.string()}")
        throw SyncException(false, "code: $status body: ${resp.errorBody()?.string()}")
    }
}
