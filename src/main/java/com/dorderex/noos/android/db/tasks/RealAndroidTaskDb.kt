/*
 * Implements AndroidTaskDb over the Tasks table of the tasks provider. Almost every read and
 * delete is limited by SELECTION_LIST, which binds the account name, the account type and the
 * list's sync id as its first three arguments; any further arguments follow them. Rows come back
 * wrapped in RealAndroidTask, so queries must use its PROJECTION. Writes that name a task or list
 * by sync id turn it into a local id through LocalIdCache.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.buildNotInSelection
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapRows
import com.dorderex.noos.android.db.mapSingleRow
import com.dorderex.noos.android.db.putAsInt
import com.dorderex.noos.android.db.putOptional
import com.dorderex.noos.android.db.putValue
import com.welmerel.bc2contract.TasksContract.Tasks

/**
 * The tasks of the account's lists in the tasks provider, a list named by its sync id. Writes are
 * the sync adapter's: they leave a task clean (sync_changed_flag 0).
 */
internal class RealAndroidTaskDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidTaskDb {

    /**
     * The extra selection is appended after SELECTION_LIST, so its arguments must come after the
     * three list arguments, in placeholder order.
     */
    private fun query(account: Account, taskListSyncId: String, selection: String, vararg args: String) = client.query(
        Tasks.CONTENT_URI.forSync(account),
        RealAndroidTask.PROJECTION,
        "$SELECTION_LIST AND $selection",
        arrayOf(account.name, account.type, taskListSyncId, *args),
        null
    )

    override fun <T> getTask(account: Account, syncId: String, taskListSyncId: String, mapper: (AndroidTask) -> T): T? =
        query(account, taskListSyncId, "${Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.name} = ?", syncId)
            .mapSingleRow(::RealAndroidTask, mapper)

    /**
     * Addresses the row by local id in the URI, without the list and account selection.
     */
    override fun <T> getTaskByLocalId(account: Account, localId: String, mapper: (AndroidTask) -> T): T? =
        client.query(Tasks.CONTENT_URI.forSync(account, localId), RealAndroidTask.PROJECTION, null, null, null)
            .mapSingleRow(::RealAndroidTask, mapper)

    /**
     * Returns changed tasks that are not deleted, both those with a sync id and new ones without;
     * callers split these themselves.
     */
    override fun <T> getDirtyTasks(account: Account, taskListSyncId: String, mapper: (AndroidTask) -> T): List<T> =
        query(account, taskListSyncId, "sync_changed_flag != 0 AND sync_deleted_flag = 0")
            .mapRows(::RealAndroidTask, mapper)

    /**
     * Only deleted rows that already have a sync id are returned. mapRows gets the cursor itself,
     * and the mapper reads column 1 of PROJECTION, sync_external_id.
     */
    override fun getDeletedTasks(account: Account, taskListSyncId: String): List<String> =
        query(account, taskListSyncId, "sync_deleted_flag != 0 AND sync_external_id IS NOT NULL")
            .mapRows({ it }) { it.getString(1) }

    override fun insert(
        account: Account, syncId: String, taskListSyncId: String, dueTime: Long, allDay: Boolean, timeZone: String,
        rrule: String?, completed: Boolean, status: Boolean, priority: AndroidTask.Priority, title: String?,
        attendees: Int, location: String?, notes: String?, calendar: String, statusDetailed: AndroidTask.StatusDetailed?,
        confidentiality: AndroidTask.Sensitivity?, assignee: String?, owner: String?, startTime: Long?,
        completionDate: Long?, eTag: String?, parentId: String?
    ) {
        client.insert(Tasks.CONTENT_URI.forSync(account), ContentValues().apply {
            // The list's local id comes from the cache, so the list must already be in the
            // provider.
            put("tasklist_id", localIdCache.localTaskListId(account, taskListSyncId))
            put("sync_external_id", syncId)
            put("task_duedate", dueTime)
            putAsInt("task_allday", allDay)
            put("task_timezone", timeZone)
            put("task_rrule", rrule)
            // The task is stored as done if either flag is set.
            putAsInt("task_status", completed || status)
            putValue("task_priority", priority)
            put("task_title", title)
            put("task_location", location)
            put("task_description", notes)
            putValue("task_status_detailed", statusDetailed)
            putValue("task_sensitivity", confidentiality)
            put("task_assigned_to", assignee)
            put("task_owner", owner)
            putValue("task_start_date", startTime)
            putValue("task_completed_date", completionDate)
            put("task_etag", eTag)
            // A missing parent is stored as an empty string. RealAndroidTask.parentId and the
            // topLevelOnly selection in deleteEverythingExcept both depend on that value.
            put("task_parent_id", parentId ?: "")
        })
    }

    override fun update(
        account: Account, syncId: String, taskListSyncId: String, localId: String?, dueTime: Optional<Long>,
        allDay: Optional<Boolean>, timeZone: Optional<String>, rrule: Optional<String?>, status: Optional<Boolean>,
        priority: Optional<AndroidTask.Priority>, title: Optional<String?>, notes: Optional<String?>,
        assignee: Optional<String?>, owner: Optional<String?>, startTime: Optional<Long?>,
        completionDate: Optional<Long?>, eTag: Optional<String?>
    ) {
        // Uses the caller's local id if given, otherwise looks it up from the sync ids. This lets
        // a task that has no sync id yet get one.
        val id = localId ?: localIdCache.localTaskId(account, syncId, taskListSyncId)
        client.update(Tasks.CONTENT_URI.forSync(account, id), ContentValues().apply {
            put("sync_external_id", syncId)
            // Clears the changed flag so the next getDirtyTasks no longer returns this task.
            put("sync_changed_flag", 0)
            putOptional("task_duedate", dueTime)
            putOptional("task_allday", allDay)
            putOptional("task_timezone", timeZone)
            putOptional("task_rrule", rrule)
            putOptional("task_status", status)
            putOptional("task_priority", priority)
            putOptional("task_title", title)
            putOptional("task_description", notes)
            putOptional("task_assigned_to", assignee)
            putOptional("task_owner", owner)
            putOptional("task_start_date", startTime)
            putOptional("task_completed_date", completionDate)
            putOptional("task_etag", eTag)
        }, null, null)
    }

    override fun delete(account: Account, syncId: String, taskListSyncId: String) {
        // Deletes by list and sync id; a sync id absent from the list deletes nothing.
        client.delete(
            Tasks.CONTENT_URI.forSync(account),
            "$SELECTION_LIST AND ${Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.name} = ?",
            arrayOf(account.name, account.type, taskListSyncId, syncId)
        )
    }

    /**
     * With topLevelOnly, only tasks whose parent is the empty string can be deleted, so subtasks
     * stay. The arguments are the three list values followed by the kept ids; for example, ["a",
     * "b"] gives [name, type, listSyncId, "a", "b"] to fill the NOT IN placeholders.
     */
    override fun deleteEverythingExcept(account: Account, syncIds: List<String>, taskListSyncId: String, topLevelOnly: Boolean) {
        client.delete(
            Tasks.CONTENT_URI.forSync(account),
            buildNotInSelection("$SELECTION_LIST AND ${if (topLevelOnly) "task_parent_id = '' AND " else ""}${Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.name} NOT IN (", syncIds.size),
            arrayOf(account.name, account.type, taskListSyncId, *syncIds.toTypedArray())
        )
    }

    companion object {
        /**
         * Placeholder order is account name, account type, then list sync id, and every query and
         * delete above passes its arguments in that order.
         */
        private val SELECTION_LIST = "tasklist_account_name = ? AND tasklist_account_type = ? AND " +
                "${Tasks.Columns.TASKLIST_SYNC_EXTERNAL_ID.name} = ?"
    }
}
