/*
 * Mirrors one task list from the tasks API into local storage, page by page. actualSync loops over
 * downloadTaskPage, which fetches a page and handles each task in it. A task with a reason is
 * deleted locally. Any other task has its check-list items fetched and is then inserted or updated
 * through handleTask, and tasks flagged with attachments get them synced. The skip token from each
 * page's next link drives paging, and the last page's delta token is saved into the sync state.
 * Most methods re-read the list id from the extras, and calls use the principal name when present,
 * otherwise data.userId.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.ToDoTaskApi
import com.dorderex.noos.microsoft.api.ToDoTaskCheckListItemResponse
import com.dorderex.noos.microsoft.api.ToDoTaskResponse
import com.dorderex.noos.microsoft.db.SyncState
import com.dorderex.noos.microsoft.db.SyncStateDb
import com.dorderex.noos.microsoft.db.ToDoTaskAttachmentDb
import com.dorderex.noos.microsoft.db.ToDoTaskDb
import com.dorderex.noos.microsoft.model.ToDoTask
import com.dorderex.noos.microsoft.model.ToDoTaskFileAttachment
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import okhttp3.HttpUrl
import retrofit2.Response

class ToDoTaskDownloader(
    private val stateDb: SyncStateDb,
    private val taskDb: ToDoTaskDb,
    private val attachmentDb: ToDoTaskAttachmentDb,
    private val tasksApi: ToDoTaskApi
) : AbstractSyncOperation() {

    override fun actualSync(data: SyncData) {
        // getValue throws if the extra is missing, and the cast throws if it is not a String.
        val localList = data.extras.getValue("extras.microsoft.tasks.taskListId") as String

        // With no stored state, a default SyncState() supplies the delta token for this list.
        val syncState = stateDb.load(data) ?: SyncState()
        val eventDeltaToken = syncState.eventDeltaToken(localList)

        if (data.fullSync) log(Log.INFO) { "full task download" }
        else log(Log.INFO) { "regular task download" }

        val ids: MutableList<String> = ArrayList()
        var skip: String? = null
        var deltaToken: String? = null
        do {
            // the stored delta token is only sent with the first page
            val (page, checkListResponses) = downloadTaskPage(
                data,
                skip = skip,
                deltaToken = if (skip == null) eventDeltaToken else null,
                ignoreChangeKeys = data.fullSync
            )

            // The skip token is taken from the next link's $skiptoken parameter; a missing link or
            // an unparsable URL yields null and ends the loop.
            skip = page.nextLink
                ?.let { HttpUrl.parse(it) }
                ?.queryParameter("\$skiptoken")
            // Reassigned on every page, so only the last page's delta link counts; a last page
            // without one leaves null.
            deltaToken = page.deltaLink
                ?.let { HttpUrl.parse(it) }
                ?.queryParameter("\$deltatoken")

            page.value.forEach { ids.add(it.id) }
            checkListResponses.forEach { response -> response.value.forEach { ids.add(it.id) } }
        } while (skip != null)

        val newState = syncState.eventCopy(localList, deltaToken)
        // Current-month runs query by a date filter rather than by delta, so their token is not
        // stored; the previous state is passed along with the new one.
        if (!data.currentMonthSync) stateDb.save(data, newState, syncState)
    }

    private fun downloadAttachments(data: SyncData, task: ToDoTask) {
        log(Log.INFO) { "task-attachment-download: ${task.id}" }
        val userId = (data.extras["extras.microsoft.principalName"] as String?) ?: data.userId
        val localList = data.extras.getValue("extras.microsoft.tasks.taskListId") as String
        val response = tasksApi.listAttachments(userId, localList, task.id).execute()
        val result = response.body()
        // The handlers return Nothing, so past this block result is smart-cast to non-null.
        if (!response.isSuccessful || result == null) {
            handleListAttachmentError(response)
        }
        log(Log.INFO) { "received ${result.value.size} attachments" }
        val attachmentIds: MutableList<String> = ArrayList()
        result.value.forEach { attachmentIds.add(it.id) }
        result.value.forEach { handleAttachment(data, task, it) }
        // Local attachments whose ids are not in the response are removed; an empty response
        // removes all of the task's attachments.
        attachmentDb.deleteEverythingExcept(data, task.id, localList, attachmentIds)
    }

    private fun downloadCheckListItems(data: SyncData, task: ToDoTask): ToDoTaskCheckListItemResponse {
        log(Log.INFO) { "to-do-task-checkListItem-download: ${task.id}" }
        val userId = (data.extras["extras.microsoft.principalName"] as String?) ?: data.userId
        val localList = data.extras.getValue("extras.microsoft.tasks.taskListId") as String
        val response = tasksApi.listCheckListItems(userId, localList, task.id).execute()
        val result = response.body()
        if (!response.isSuccessful || result == null) {
            handleCheckListItemError(response)
        }
        log(Log.INFO) { "received ${result.value.size} checkListItems" }
        return result
    }


    /**
     * Downloads one page, applies every task in it to local storage, and returns the page with the
     * check-list responses in task order; deleted tasks contribute no response.
     */
    private fun downloadTaskPage(
        data: SyncData,
        skip: String?,
        deltaToken: String?,
        ignoreChangeKeys: Boolean
    ): Pair<ToDoTaskResponse, List<ToDoTaskCheckListItemResponse>> {
        log(Log.INFO) {
            "task-download: skip<$skip>, delta<$deltaToken> " +
                    "ignoreChangeKeys<$ignoreChangeKeys>"
        }
        val localList = data.extras.getValue("extras.microsoft.tasks.taskListId") as String

        // The current-month branch sends the date filter and skip token but never the delta token.
        val response = if (data.currentMonthSync) {
            // Keeps tasks whose due date lies between the run's start and end, both bounds
            // inclusive.
            val filter = "dueDateTime/dateTime ge '${data.currentMonthSyncStart}' " +
                    "and dueDateTime/dateTime le '${data.currentMonthSyncEnd}'"
            tasksApi.listCurrentMonth(
                (data.extras["extras.microsoft.principalName"] as String?) ?: data.userId,
                localList,
                filter,
                skip
            ).execute()
        } else {
            tasksApi.list(
                (data.extras["extras.microsoft.principalName"] as String?) ?: data.userId,
                localList,
                deltaToken,
                skip
            ).execute()
        }
        val result = response.body()
        if (!response.isSuccessful || result == null) {
            handleError(response)
        }
        log(Log.INFO) { "received ${result.value.size} tasks" }
        val checkListResponses: MutableList<ToDoTaskCheckListItemResponse> = ArrayList()
        result.value.forEach {
            // A non-null reason marks a task removed on the server, so it is deleted locally with
            // no check-list download.
            if(it.reason == null) {
                val checkListItems = downloadCheckListItems(data, it)
                handleTask(data, it, ignoreChangeKeys, checkListItems)
                checkListResponses.add(checkListItems)
            }
            else taskDb.delete(data, it.id, localList)
            // Comparing with true treats a null hasAttachments as false; attachments are checked
            // even for deleted tasks.
            if (it.hasAttachments == true) downloadAttachments(data, it)
        }
        return result to checkListResponses
    }

    private fun handleAttachment(data: SyncData, task: ToDoTask, attachment: ToDoTaskFileAttachment) {
        val localList = data.extras.getValue("extras.microsoft.tasks.taskListId") as String
        if (!attachmentDb.doesAttachmentExist(
                data, attachment.id, task.id, localList
            )
        ) {
            log(Log.DEBUG) { "insert $attachment" }
            attachmentDb.insert(data, attachment, task.id, localList)
        } else {
            log(Log.DEBUG) { "nothing $attachment" }
        }
    }

    /** @param ignoreChangeKeys if true, existing [ToDoTask]s are updated even when their
     *  change key matches the local one */
    private fun handleTask(
        data: SyncData,
        task: ToDoTask,
        ignoreChangeKeys: Boolean,
        checkListItemResponse: ToDoTaskCheckListItemResponse
    ) {
        val localList = data.extras.getValue("extras.microsoft.tasks.taskListId") as String
        // A null change key means the task is not stored locally, so it is inserted.
        val changeKey = taskDb.getToDoTaskChangeKey(data, task.id, localList)
        if (changeKey == null) {
            log(Log.DEBUG) { "insert $task" }
            taskDb.insert(data, task, localList)
            checkListItemResponse.value.forEach {
                // Looked up after the insert so the items point at the newly created row.
                val localId = taskDb.getLocalId(data, task.id, localList)
                log(Log.DEBUG) { "insert $it" }
                taskDb.insertCheckListItem(data, task, it, localList, localId)
            }

        } else if (ignoreChangeKeys || changeKey != task.etag) {
            log(Log.DEBUG) { "update $task; local changeKey $changeKey (ignored? $ignoreChangeKeys)" }
            taskDb.update(data, task, localList)
            checkListItemResponse.value.forEach {
                // Decides per item between insert and update; items missing from the response are
                // not removed here.
                val existingLocalId = taskDb.getLocalId(data, it.id, localList)
                val localId = taskDb.getLocalId(data, task.id, localList)
                if (existingLocalId == null) {
                    log(Log.DEBUG) { "insert $it" }
                    taskDb.insertCheckListItem(data, task, it, localList, localId)
                } else {
                    log(Log.DEBUG) { "update $it" }
                    // A null etag is passed as an empty string.
                    taskDb.updateCheckListItem(data, task.etag ?: "", it, localList, existingLocalId, localId)
                }
            }

        } else {
            log(Log.DEBUG) { "nothing $task" }
        }
    }

    /** Writes [message] to the shared microsoft sync tree if [priority] is loggable. */
    private inline fun log(priority: Int, message: () -> String) {
        val tree = TREE
        // TREE is read once, and message() only runs when the priority is loggable, so unlogged
        // messages are never built.
        if (tree.isLoggable(priority, null)) {
            tree.rawLog(priority, null, null, message())
        }
    }

    /**
     * A 401 becomes a SyncException with true as its first argument; any other code, such as 404,
     * gets false. The error body is included in the message in both cases.
     */
    private fun handleCheckListItemError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        else throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
    }
    /**
     * Same mapping as above, used for task page requests.
     */
    private fun handleError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        else throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
    }

    /**
     * Same mapping as above, used for attachment list requests.
     */
    private fun handleListAttachmentError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        else throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
    }

}
