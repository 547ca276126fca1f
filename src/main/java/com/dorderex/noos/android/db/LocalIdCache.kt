/*
 * Translates remote sync ids of calendars, events, task lists, tasks and categories into the local
 * row ids used by the calendar and tasks content providers, and keeps each answer for the life of
 * the instance. Each public lookup builds a string key from the account name and the sync ids. On
 * a miss it calls a private query that filters by account name, account type and sync id through
 * one of the two clients. A query must match exactly one row; no row, a null cursor or several
 * rows raise IllegalStateException. Lookup by category name instead queries every time and returns
 * null when nothing matches.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.provider.CalendarContract
import com.welmerel.bc2contract.TasksContract.Categories
import com.welmerel.bc2contract.TasksContract.Tasklists
import com.welmerel.bc2contract.TasksContract.Tasks

/**
 * Nothing in this class removes entries, so an instance keeps returning the ids it first resolved.
 */
internal class LocalIdCache(
    private val calendarClient: ContentProviderClient,
    private val tasksClient: ContentProviderClient
) {

    /**
     * Values are stored as Any? and cast back by each lookup: Long for calendars, events and
     * categories, String for task lists and tasks.
     */
    private val calendarIds = mutableMapOf<String, Any?>()
    private val eventIds = mutableMapOf<String, Any?>()
    private val taskListIds = mutableMapOf<String, Any?>()
    private val taskIds = mutableMapOf<String, Any?>()
    private val categoryIds = mutableMapOf<String, Any?>()
    private val categoryNameIds = mutableMapOf<String, Any?>()

    internal fun localCalendarId(account: Account, calendarSyncId: String): Long {
        // The key is the account name followed directly by the sync id, so account "work" with
        // sync id "42" gives "work42". getOrPut runs the query only on a miss, and a query that
        // throws adds no entry.
        return (calendarIds.getOrPut("${account.name}$calendarSyncId") {
            queryCalendarId(account, calendarSyncId)
        }) as Long
    }

    private fun queryCalendarId(account: Account, syncId: String): Long {
        calendarClient.query(
            CalendarContract.Calendars.CONTENT_URI.forSync(account),
            PROJECTION_CALENDAR,
            """
                account_name = ? AND
                account_type = ? AND
                _sync_id = ?""",
            arrayOf(account.name, account.type, syncId),
            null
        )?.use {
            // Column 0 is the only projected column, the calendar _ID.
            val row = CURSOR_IDENTITY(it)
            if (it.moveToFirst()) {
                val id = row.getLong(0)
                // A second row means the sync id is not unique for this account, and that is
                // raised as an error instead of picking one row.
                if (!it.moveToNext()) {
                    return id
                }
                error("Cursor has more than one item")
            }
        }

        // Reached when the cursor is null or has no rows.
        error("calendar $syncId in ${account.name} not found")
    }

    internal fun localEventId(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String
    ): Long {
        // The key joins account name, event sync id and calendar sync id in that order, so the
        // same event sync id in two calendars is cached separately.
        return (eventIds.getOrPut("${account.name}$eventSyncId$calendarSyncId") {
            queryEventId(account, eventSyncId, calendarSyncId)
        }) as Long
    }

    private fun queryEventId(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String
    ): Long {
        // The calendar sync id is compared with each event's cal_sync1 column, so an event is
        // found only if that column holds its calendar's sync id.
        calendarClient.query(
            CalendarContract.Events.CONTENT_URI.forSync(account),
            PROJECTION_EVENT,
            """
                account_name = ? AND
                account_type = ? AND
                _sync_id = ? AND
                cal_sync1 = ?""",
            arrayOf(account.name, account.type, eventSyncId, calendarSyncId),
            null
        )?.use {
            val row = CURSOR_IDENTITY(it)
            if (it.moveToFirst()) {
                val id = row.getLong(0)
                if (!it.moveToNext()) {
                    return id
                }
                error("Cursor has more than one item")
            }
        }

        error("event $eventSyncId in $calendarSyncId not found")
    }

    internal fun localTaskListId(account: Account, taskListSyncId: String): String {
        return (taskListIds.getOrPut("${account.name}$taskListSyncId") {
            queryTaskListId(account, taskListSyncId)
        }) as String
    }

    private fun queryTaskListId(account: Account, syncId: String): String {
        tasksClient.query(
            Tasklists.CONTENT_URI.forSync(account),
            PROJECTION_TASK_LIST,
            """
                tasklist_account_name = ? AND
                tasklist_account_type = ? AND
                sync_external_id = ?""",
            arrayOf(account.name, account.type, syncId),
            null
        )?.use {
            val row = CURSOR_IDENTITY(it)
            if (it.moveToFirst()) {
                // Task list ids are read as strings, which matches the String cast in
                // localTaskListId.
                val id = row.getString(0)
                if (!it.moveToNext()) {
                    return id
                }
                error("Cursor has more than one item")
            }
        }

        error("taskList $syncId in $account not found")
    }

    internal fun localTaskId(
        account: Account,
        taskSyncId: String,
        taskListSyncId: String
    ): String {
        return (taskIds.getOrPut("${account.name}$taskSyncId$taskListSyncId") {
            queryTaskId(account, taskSyncId, taskListSyncId)
        }) as String
    }

    private fun queryTaskId(
        account: Account,
        taskSyncId: String,
        taskListSyncId: String
    ): String {
        // The four placeholders of SELECTION_TASK take account name, account type, task sync id
        // and task list sync id, in the order of the argument array.
        tasksClient.query(
            Tasks.CONTENT_URI.forSync(account),
            PROJECTION_TASK,
            SELECTION_TASK,
            arrayOf(account.name, account.type, taskSyncId, taskListSyncId),
            null
        )?.use {
            val row = CURSOR_IDENTITY(it)
            if (it.moveToFirst()) {
                val id = row.getString(0)
                if (!it.moveToNext()) {
                    return id
                }
                error("Cursor has more than one item")
            }
        }

        error("task $taskSyncId in $taskListSyncId not found")
    }

    private fun queryCategoryId(account: Account, syncId: String): Long {
        tasksClient.query(
            Categories.CONTENT_URI.forSync(account),
            PROJECTION_CATEGORY,
            """
                accountName = ? AND
                accountType = ? AND
                sync_external_id = ?""",
            arrayOf(account.name, account.type, syncId),
            null
        )?.use {
            val row = CURSOR_IDENTITY(it)
            if (it.moveToFirst()) {
                val id = row.getLong(0)
                if (!it.moveToNext()) {
                    return id
                }
                error("Cursor has more than one item")
            }
        }

        error("category $syncId in $account not found")
    }

    /**
     * Returns null instead of throwing when no category has this name, but still throws when the
     * name matches more than one row.
     */
    private fun queryCategoryIdByName(account: Account, name: String): Long? {
        tasksClient.query(
            Categories.CONTENT_URI.forSync(account),
            PROJECTION_CATEGORY,
            """
                accountName = ? AND
                accountType = ? AND
                name = ?""",
            arrayOf(account.name, account.type, name),
            null
        )?.use {
            val row = CURSOR_IDENTITY(it)
            if (it.moveToFirst()) {
                val id = row.getLong(0)
                if (!it.moveToNext()) {
                    return id
                }
                error("Cursor has more than one item")
            }
        }

        return null
    }

    internal fun localCategoryId(account: Account, syncId: String): Long {
        return ((categoryIds).getOrPut("${account.name}$syncId") {
            queryCategoryId(account, syncId)
        }) as Long
    }

    internal fun localCategoryIdByName(account: Account, name: String): Long? {
        // The provider is queried on every call. getOrPut then returns the id cached by the first
        // successful lookup for this key, not the fresh one. A null result is neither cached nor
        // checked against the cache.
        return queryCategoryIdByName(account, name)?.let {
            (categoryNameIds).getOrPut("${account.name}$name") { it }
        } as Long?
    }

    companion object {
        private val PROJECTION_CALENDAR = arrayOf(CalendarContract.Calendars._ID)
        private val PROJECTION_EVENT = arrayOf(CalendarContract.Events._ID)
        private val PROJECTION_TASK_LIST = arrayOf("tasklist_id")
        private val PROJECTION_TASK = arrayOf("task_id")
        /**
         * Two column names come from the name property of Tasks.Columns entries, while the other
         * selections use literal column names.
         */
        private val SELECTION_TASK = """
                tasklist_account_name = ? AND
                tasklist_account_type = ? AND
                ${Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.name} = ? AND
                ${Tasks.Columns.TASKLIST_SYNC_EXTERNAL_ID.name} = ?"""
        private val PROJECTION_CATEGORY = arrayOf("_categoryId")
    }
}
