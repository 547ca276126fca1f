/*
 * Adapts the sync engine's task storage to the Android tasks provider for one Google account,
 * handing row work to AndroidTaskDb and running the single sync-id lookup on the
 * ContentProviderClient itself. Dirty rows are split on whether they carry a sync id: rows without
 * one go up as inserts and rows with one as updates. After an upload, setSynced writes the
 * server's etag to the local row. Downloads go through insert or update, and update compares due
 * times so that a locally chosen hour survives the date-only value.
 */
package com.dorderex.noos.android.google.db

import android.content.ContentProviderClient
import android.content.Context
import android.os.RemoteException
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapSingleRow
import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.android.db.tasks.AndroidTaskDb
import com.dorderex.noos.google.db.TaskDb
import com.dorderex.noos.google.model.Task
import com.dorderex.noos.google.model.TaskInsert
import com.dorderex.noos.google.model.TaskUpdate
import com.dorderex.noos.ops.SyncData
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bizcal.data.settings.SettingsHelper

/**
 * Implements TaskDb over the tasks provider. Google keeps only the date of a due time: a task
 * comes down as all-day on that date, unless the stored task is due on that same date, whose time
 * is then kept. The last download's time is the user's `updatedMin` setting.
 */
class TaskDbForAndroid(
    private val context: Context,
    private val taskDb: AndroidTaskDb,
    private val client: ContentProviderClient
) : TaskDb {

    /**
     * The mapper never returns null for a row it sees: a task without an etag maps to an empty
     * string.
     */
    @Throws(RemoteException::class)
    override fun getTaskEtag(data: SyncData, listId: String, taskId: String): String? =
        taskDb.getTask(data.account(), taskId, listId) { it.etag.orEmpty() }

    @Throws(RemoteException::class)
    override fun insert(data: SyncData, listId: String, task: Task) {
        // Only the exact status "completed" counts as done, and this one flag fills both the
        // completed and the status columns below.
        val completed = task.status == "completed"
        // New rows are always written all-day in UTC. A task with no due value gets
        // Long.MAX_VALUE, the same value update uses for a missing due.
        taskDb.insert(
            data.account(), task.id, listId, dueTime = task.due?.parseRfc3339() ?: Long.MAX_VALUE, allDay = true,
            timeZone = "UTC", rrule = null, completed = completed, status = completed,
            priority = AndroidTask.Priority.NONE, title = task.title, attendees = 0, location = "", notes = task.notes,
            calendar = "", statusDetailed = null, confidentiality = null, assignee = null, owner = null,
            startTime = null, completionDate = task.completed?.parseRfc3339(), eTag = task.etag
        )
    }

    @Throws(RemoteException::class)
    override fun update(data: SyncData, listId: String, task: Task) {
        // Using Long.MAX_VALUE for a missing due matches what insert stores, so an undated server
        // task and an undated row compare equal.
        val due = task.due?.parseRfc3339() ?: Long.MAX_VALUE
        val localDate = taskDb.getTask(data.account(), task.id, listId) {
            // The stored due is rendered with its all-day flag and then read back by the same
            // parser as the server's value, so both sides are compared in the same form; an
            // undated row keeps Long.MAX_VALUE.
            if (it.dueDate == Long.MAX_VALUE) Long.MAX_VALUE else millisToRfc3339(it.dueDate, it.allDay).parseRfc3339()
        }
        // When the two are equal, the due time, all-day flag and zone are left as stored
        // (Optional.empty). A null lookup result or any other value makes all three be overwritten
        // with an all-day UTC due.
        val keepDue = localDate == due
        // Title, notes, status, completion date and etag are always written. The fourth argument
        // is null here, whereas setSynced passes the local id in that place.
        taskDb.update(
            data.account(), task.id, listId, null,
            dueTime = if (keepDue) Optional.empty() else Optional.some(due),
            allDay = if (keepDue) Optional.empty() else Optional.some(true),
            timeZone = if (keepDue) Optional.empty() else Optional.some("UTC"),
            status = Optional.some(task.status == "completed"), title = Optional.some(task.title),
            notes = Optional.some(task.notes), completionDate = Optional.some(task.completed?.parseRfc3339()),
            eTag = Optional.some(task.etag)
        )
    }

    @Throws(RemoteException::class)
    override fun delete(data: SyncData, listId: String, taskId: String) = taskDb.delete(data.account(), taskId, listId)

    @Throws(RemoteException::class)
    override fun deleteEverythingExcept(data: SyncData, listId: String, ids: List<String>) =
        taskDb.deleteEverythingExcept(data.account(), ids, listId)

    /**
     * getNewTasks and getDirtyTasks read the same dirty rows and split them on syncId, so each
     * dirty task lands in exactly one of the two lists; the nulls from the mapper are dropped
     * afterwards.
     */
    @Throws(RemoteException::class)
    override fun getNewTasks(data: SyncData, listId: String): List<TaskInsert> =
        taskDb.getDirtyTasks(data.account(), listId) { if (it.syncId == null) it.toInsertTask() else null }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDirtyTasks(data: SyncData, listId: String): List<TaskUpdate> =
        taskDb.getDirtyTasks(data.account(), listId) { if (it.syncId != null) it.toUpdateTask() else null }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDeletedTasks(data: SyncData, listId: String): List<String> = taskDb.getDeletedTasks(data.account(), listId)

    /**
     * The URI is built from the local id alone, so no list id is needed; the query reads that
     * task's sync_external_id column.
     */
    @Throws(RemoteException::class)
    override fun getSyncId(data: SyncData, localId: String): String? = client.query(
        TasksContract.Tasks.CONTENT_URI.forSync(data.account(), localId), arrayOf("sync_external_id"), null, null, null
    ).mapSingleRow({ it }) { it.getString(0) }

    @Throws(RemoteException::class)
    override fun setSynced(data: SyncData, listId: String, localId: String, task: Task) {
        // Here the local id is passed alongside task.id, so the row created on the device is the
        // one that receives the server's etag.
        taskDb.update(data.account(), task.id, listId, localId, eTag = Optional.some(task.etag))
    }

    /**
     * The window start is stored per user id and takes no list id, so all of a user's lists share
     * one value.
     */
    override fun getUpdatedMin(data: SyncData): Long = SettingsHelper.Sync.getUpdatedMinForUser(context, data.userId)

    override fun setUpdatedMin(data: SyncData, time: Long) = SettingsHelper.Sync.setUpdatedMinForUser(context, data.userId, time)
}
