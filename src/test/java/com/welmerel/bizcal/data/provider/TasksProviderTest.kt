/*
 * Tests how the tasks provider treats app callers and sync adapters, which name themselves through
 * the caller_is_syncadapter, account_name and account_type parameters that sync() appends. App
 * writes flag synced rows as changed or deleted and ask for a network sync, while sync-adapter
 * deletes remove rows outright with their reminders. Further tests cover subtasks going with their
 * parent, task observers hearing of a deleted synced list, due day, minute and alarm times derived
 * from the due date and zone, and a sync-adapter URI without an account.
 */
package com.welmerel.bizcal.data.provider

import android.content.ContentValues
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.welmerel.bc2contract.TasksContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksProviderTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver

    private fun Uri.sync() = buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
        .appendQueryParameter("account_name", "a@b.c").appendQueryParameter("account_type", "com.welmerel.bizcal.pro").build()

    /**
     * Counts the rows for a URI and selection, closing the cursor through use.
     */
    private fun count(uri: Uri, selection: String? = null) = resolver.query(uri, null, selection, null, null)!!.use { it.count }

    @Test
    fun appDeletesFlagSyncedRowsAndSyncAdapterDeletesRemoveThemWithTheirChildren() {
        // Created as a sync adapter with an external id, the list counts as synced and takes its
        // account from the URI.
        val list = resolver.insert(TasksContract.Tasklists.CONTENT_URI.sync(), ContentValues().apply {
            put("tasklist_name", "Work"); put("sync_external_id", "L1")
        })!!
        val listId = list.lastPathSegment!!
        val synced = resolver.insert(TasksContract.Tasks.CONTENT_URI.sync(), ContentValues().apply {
            put("tasklist_id", listId); put("task_title", "synced"); put("sync_external_id", "T1")
        })!!
        val local = resolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", listId); put("task_title", "local")
        })!!
        resolver.insert(TasksContract.Reminders.CONTENT_URI, ContentValues().apply {
            put("task_id", synced.lastPathSegment); put("reminder_minutes", 10)
        })

        // A null projection gives the contract's columns; the tasks carry their list's columns.
        resolver.query(TasksContract.Tasks.CONTENT_URI, null, "task_id = ?", arrayOf(local.lastPathSegment), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("local", it.getString(TasksContract.Tasks.Columns.TASK_TITLE.index))
            // The account name and external id are read from the task's list row.
            assertEquals("a@b.c", it.getString(TasksContract.Tasks.Columns.TASKLIST_ACCOUNT_NAME.index))
            assertEquals("L1", it.getString(TasksContract.Tasks.Columns.TASKLIST_SYNC_EXTERNAL_ID.index))
            // An app insert sets the changed flag; the sync-adapter insert of synced leaves it
            // unset, as the next count shows.
            assertEquals(1, it.getInt(TasksContract.Tasks.Columns.TASKS_SYNC_CHANGED_FLAG.index))
        }
        assertEquals(0, count(TasksContract.Tasks.CONTENT_URI.sync(), "task_id = ${synced.lastPathSegment} AND sync_changed_flag = 1"))

        // The app delete reports both tasks; afterwards the app sees none, the sync view still
        // holds the synced task flagged deleted, and its reminder remains.
        assertEquals(2, resolver.delete(TasksContract.Tasks.CONTENT_URI, "tasklist_id = ?", arrayOf(listId)))
        assertEquals(0, count(TasksContract.Tasks.CONTENT_URI))
        assertEquals(1, count(TasksContract.Tasks.CONTENT_URI.sync(), "sync_deleted_flag = 1"))
        assertEquals(1, count(TasksContract.Reminders.CONTENT_URI))

        // A sync-adapter delete of the synced task removes one row and leaves the sync view and
        // the reminders empty, which also shows the local task went for good at the app delete.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(TasksContract.Tasks.CONTENT_URI, synced.lastPathSegment).sync(), null, null))
        assertEquals(0, count(TasksContract.Tasks.CONTENT_URI.sync()))
        assertEquals(0, count(TasksContract.Reminders.CONTENT_URI.sync()))
        // App writes ask for an upload, a sync adapter's don't.
        val notified = shadowOf(resolver).notifiedUris.map { it.uri.path to it.syncToNetwork }
        // The /tasks notification from sync-adapter writes has syncToNetwork false; the app's
        // reminder insert notifies /reminders with true.
        assertTrue(notified.contains("/tasks" to false) && notified.contains("/reminders" to true))
    }

    @Test
    fun removingAParentForGoodRemovesItsSubtasksReminders() {
        val listId = resolver.insert(TasksContract.Tasklists.CONTENT_URI, ContentValues().apply { put("tasklist_name", "Home") })!!.lastPathSegment
        val parent = resolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", listId); put("task_title", "parent")
        })!!
        val sub = resolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", listId); put("task_title", "sub"); put("task_parent_id", parent.lastPathSegment)
        })!!
        resolver.insert(TasksContract.Reminders.CONTENT_URI, ContentValues().apply {
            put("task_id", sub.lastPathSegment); put("reminder_minutes", 10)
        })

        // The result counts only the parent, yet the subtask and its reminder are gone as well,
        // even from the sync view.
        assertEquals(1, resolver.delete(parent, null, null))
        assertEquals(0, count(TasksContract.Tasks.CONTENT_URI.sync()))
        assertEquals(0, count(TasksContract.Reminders.CONTENT_URI.sync()))
    }

    @Test
    fun appDeletingASyncedListNotifiesTheTaskObservers() {
        val list = resolver.insert(TasksContract.Tasklists.CONTENT_URI.sync(), ContentValues().apply {
            put("tasklist_name", "Work"); put("sync_external_id", "L1")
        })!!
        resolver.insert(TasksContract.Tasks.CONTENT_URI.sync(), ContentValues().apply {
            put("tasklist_id", list.lastPathSegment); put("task_title", "synced"); put("sync_external_id", "T1")
        })
        // Notifications recorded so far are skipped, so only those of the delete are checked.
        val before = shadowOf(resolver).notifiedUris.size

        assertEquals(1, resolver.delete(list, null, null))
        assertEquals(0, count(TasksContract.Tasks.CONTENT_URI))
        val notified = shadowOf(resolver).notifiedUris.drop(before).map { it.uri.path }
        assertTrue(notified.toString(), notified.contains("/tasks"))
    }

    @Test
    fun dueDayMinuteAndReminderAlarmsFollowTheDueDate() {
        val uri = resolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            // Due 3 days plus 90 minutes from the epoch in Etc/GMT-2, two hours ahead of UTC:
            // 01:30 UTC is 03:30 local, so the due minute is 90 + 120 = 210.
            put("task_duedate", 86_400_000L * 3 + 90 * 60_000L); put("task_allday", 0); put("task_timezone", "Etc/GMT-2")
        })!!
        resolver.query(uri, arrayOf("task_dueminute"), null, null, null)!!.use { it.moveToFirst(); assertEquals(210, it.getInt(0)) }
        val reminder = resolver.insert(TasksContract.Reminders.CONTENT_URI, ContentValues().apply {
            put("task_id", uri.lastPathSegment); put("reminder_minutes", 30)
        })!!
        // Turning the task all-day at exactly 3 days moves the reminder to 30 minutes earlier: 3 ×
        // 86 400 000 − 1 800 000 ms.
        resolver.update(uri, ContentValues().apply { put("task_allday", 1); put("task_duedate", 86_400_000L * 3) }, null, null)
        resolver.query(reminder, arrayOf("reminder_alarm_time"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(86_400_000L * 3 - 30 * 60_000L, it.getLong(0))
        }
        resolver.query(uri, arrayOf("task_dueday", "task_dueminute"), null, null, null)!!.use {
            it.moveToFirst()
            // Three whole days past day 2440588 give 2440591, and the due minute drops to 0.
            assertEquals(2440591, it.getInt(0))
            assertEquals(0, it.getInt(1))
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun aSyncAdapterMustNameItsAccount() {
        // Naming caller_is_syncadapter without account_name and account_type makes the query throw
        // IllegalArgumentException.
        resolver.query(TasksContract.Tasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, null, null, null)
    }
}
