/*
 * Reads and writes task reminders through a content provider client, scoped to one account with
 * forSync. Reads and inserts are keyed by the local task id, which is either resolved from the
 * task and task list sync ids through LocalIdCache or passed in directly. Update and delete
 * address a single reminder by its reminder_id. Query results share PROJECTION and one
 * RealAndroidReminder wrapper that follows the cursor as it moves.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import com.welmerel.bc2contract.TasksContract
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.forSync

internal class RealAndroidReminderDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidReminderDb {

    /**
     * Resolves the local task id, then delegates to the overload that takes it directly.
     */
    override fun <T> getReminders(account: Account, taskSyncId: String, taskListSyncId: String, mapper: (AndroidReminder) -> T): List<T> {
        val taskId = localIdCache.localTaskId(account, taskSyncId, taskListSyncId)
        return getReminders(account, taskId, mapper)
    }

    /**
     * Skips rows whose deleted flag is 1. If the provider returns no cursor, the result is an
     * empty list.
     */
    override fun <T> getReminders(account: Account, taskLocalId: String, mapper: (AndroidReminder) -> T): List<T> {
        return client.query(
            TasksContract.Reminders.CONTENT_URI.forSync(account),
            PROJECTION,
            SELECTION_TASK_ID,
            arrayOf(taskLocalId),
            null
        )?.use { cursor ->
            val reminder = RealAndroidReminder(cursor)
            // The cursor moves to each position before the mapper runs, so the single wrapper
            // reads a different row each time. The mapper must take what it needs right away,
            // because the cursor closes afterwards.
            List(cursor.count) { position ->
                cursor.moveToPosition(position)
                mapper(reminder)
            }
        }.orEmpty()
    }

    /**
     * New reminders start with status, snooze minutes and both sync flags at 0. Nothing is
     * returned, so the caller does not learn the new reminder_id.
     */
    override fun insert(account: Account, taskSyncId: String, taskListSyncId: String, method: AndroidReminder.ReminderMethod, minutes: Int) {
        val taskId = localIdCache.localTaskId(account, taskSyncId, taskListSyncId)
        client.insert(
            TasksContract.Reminders.CONTENT_URI.forSync(account),
            ContentValues().apply {
                put("task_id", taskId)
                put("reminder_method", method.toValue())
                put("reminder_minutes", minutes)
                put("reminder_status", 0)
                put("reminder_snoozed_minutes", 0)
                put("sync_changed_flag", 0)
                put("sync_deleted_flag", 0)
            }
        )
    }

    /**
     * Changes only the method and minutes. The URI is built from localId through the forSync
     * overload, and the selection also matches reminder_id.
     */
    override fun update(account: Account, localId: String, method: AndroidReminder.ReminderMethod, minutes: Int) {
        client.update(
            TasksContract.Reminders.CONTENT_URI.forSync(account, localId),
            ContentValues().apply {
                put("reminder_method", method.toValue())
                put("reminder_minutes", minutes)
            },
            "reminder_id = ?",
            arrayOf(localId)
        )
    }

    /**
     * Removes the row outright rather than setting the deleted flag.
     */
    override fun delete(account: Account, localId: String) {
        client.delete(
            TasksContract.Reminders.CONTENT_URI.forSync(account),
            "reminder_id = ?",
            arrayOf(localId)
        )
    }

    companion object {
        private val PROJECTION = arrayOf(
            "reminder_id",
            "task_id",
            "reminder_minutes",
            "reminder_method",
            "reminder_alarm_time",
            "reminder_status",
            TasksContract.Reminders.Columns.REMINDER_SYNC_DELETED_FLAG.getName()
        )

        /**
         * Uses != 1 rather than = 0, so any non-null flag value other than 1 still counts as a
         * live reminder.
         */
        private val SELECTION_TASK_ID = "task_id = ? AND " +
                "${TasksContract.Reminders.Columns.REMINDER_SYNC_DELETED_FLAG.getName()} != 1"
    }
}
