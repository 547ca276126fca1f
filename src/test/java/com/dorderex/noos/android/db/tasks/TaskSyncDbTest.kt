/*
 * Exercises the task-side stores for lists, tasks, reminders, attachments and categories, together
 * with LocalIdCache, against the tasks provider under Robolectric. Each test writes rows through
 * sync-marked URIs or the store's own insert. It then imitates the app with plain resolver calls
 * and checks what the stores report as dirty or deleted, and what their cleanup methods keep. One
 * test also acquires the calendar authority, so that LocalIdCache can be checked against both
 * providers at once. Lookups go by account and sync id. A task-list lookup that finds nothing
 * throws.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import android.content.ContentValues
import androidx.test.core.app.ApplicationProvider
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.forSync
import com.welmerel.bc2contract.TasksContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import android.provider.CalendarContract
import stubs.calendar.CalendarProviderStandIn
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskSyncDbTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    /**
     * The !! fails construction of the test if no provider answers for the tasks authority.
     */
    private val client = resolver.acquireContentProviderClient(TasksContract.AUTHORITY)!!
    private val account = Account("me@example.com", "com.welmerel.bizcal.pro")
    private val cache = LocalIdCache(client, client)

    @After
    fun close() = client.close()

    /**
     * Writes list L1 and task T1 as the sync would and returns the task's local id, taken from the
     * last path segment of the inserted URI. The task is linked to its list by the list's local
     * id, not by its sync id.
     */
    private fun syncedTask(): String {
        val list = client.insert(TasksContract.Tasklists.CONTENT_URI.forSync(account), ContentValues().apply {
            put("tasklist_name", "Tasks"); put("sync_external_id", "L1")
        })!!.lastPathSegment
        return client.insert(TasksContract.Tasks.CONTENT_URI.forSync(account), ContentValues().apply {
            put("tasklist_id", list); put("task_title", "Pay"); put("sync_external_id", "T1")
        })!!.lastPathSegment!!
    }

    @Test
    fun remindersOfASyncedTaskAreWrittenAndReadBySyncIds() {
        val taskId = syncedTask()
        val db = RealAndroidReminderDb(client, cache)
        // The reminders are addressed only by the sync ids of the task and the list.
        db.insert(account, "T1", "L1", AndroidReminder.ReminderMethod.EMAIL, 15)
        db.insert(account, "T1", "L1", AndroidReminder.ReminderMethod.ALERT, 60)
        val ids = db.getReminders(account, "T1", "L1") { it.localId }
        // Whichever reminder comes first is rewritten to ALARM at 5 minutes and the other is
        // deleted, so the check below holds in either order.
        db.update(account, ids[0], AndroidReminder.ReminderMethod.ALARM, 5)
        db.delete(account, ids[1])
        // This overload reads by the task's local id instead of by sync ids.
        assertEquals(listOf(5L to AndroidReminder.ReminderMethod.ALARM), db.getReminders(account, taskId) { it.minutes to it.method })

        // A reminder the app marked deleted is no longer handed to the sync.
        client.update(TasksContract.Reminders.CONTENT_URI.forSync(account, ids[0]), ContentValues().apply { put("sync_deleted_flag", 1) }, null, null)
        // Setting sync_deleted_flag makes the reader skip the row even though the row still
        // exists.
        assertEquals(emptyList<Long>(), db.getReminders(account, taskId) { it.minutes })
    }

    @Test
    fun attachmentsKeepTheirLinkAndReportWhatTheAppDeleted() {
        syncedTask()
        val db = RealAndroidAttachmentDb(client, cache)
        // insert returns the local id, which is compared below with what getAttachment reads back.
        val id = db.insert(account, "A1", "T1", "L1", "plan.pdf", "https://files/plan.pdf", false,
            AndroidAttachment.AttachmentProvider.ONE_DRIVE_BUSINESS, "application/pdf", null)
        db.insert(account, "A2", "T1", "L1", "notes", "https://files/notes", true, AndroidAttachment.AttachmentProvider.DROPBOX, null, null)
        assertEquals(Triple(id, "https://files/plan.pdf", AndroidAttachment.AttachmentProvider.ONE_DRIVE_BUSINESS),
            db.getAttachment(account, "A1", "T1", "L1") { Triple(it.localId, it.sourceUrl, it.provider) })

        // A plain resolver delete acts as the app, so A2 is expected to be reported as deleted by
        // its sync id.
        resolver.delete(TasksContract.TaskAttachments.CONTENT_URI, "sync_external_id = ?", arrayOf("A2"))
        assertEquals(listOf("A2"), db.getDeletedAttachments(account, "T1", "L1"))

        // Removes every attachment of T1 whose sync id is not listed, which here is A1. A2 remains
        // only as a row marked deleted.
        db.deleteEverythingExcept(account, listOf("A2"), "T1", "L1")
        assertNull(db.getAttachment(account, "A1", "T1", "L1") { it })
        // Deleting through the store removes the marked row, so nothing is left to report.
        db.delete(account, "A2", "T1", "L1")
        assertEquals(emptyList<String>(), db.getDeletedAttachments(account, "T1", "L1"))
    }

    @Test
    fun localIdsComeFromTheCalendarAndTasksProvidersByAccountAndSyncId() {
        // install() runs before the calendar authority is acquired, because the !! below fails if
        // no provider answers for it.
        CalendarProviderStandIn.install()
        val calendarClient = resolver.acquireContentProviderClient(CalendarContract.AUTHORITY)!!
        // The account name and type are put in the columns as well as in the sync URI, and the
        // lookups below go by account.
        val calendar = calendarClient.insert(CalendarContract.Calendars.CONTENT_URI.forSync(account), ContentValues().apply {
            put("account_name", account.name); put("account_type", account.type); put("_sync_id", "C1"); put("cal_sync1", "C1")
        })!!.lastPathSegment!!.toLong()
        val event = calendarClient.insert(CalendarContract.Events.CONTENT_URI.forSync(account), ContentValues().apply {
            put("calendar_id", calendar); put("_sync_id", "E1")
            put("dtstart", 0L); put("dtend", 1L); put("eventTimezone", "UTC")
        })!!.lastPathSegment!!.toLong()
        val category = client.insert(TasksContract.Categories.CONTENT_URI.forSync(account), ContentValues().apply {
            put("name", "Red"); put("sync_external_id", "K1")
        })!!.lastPathSegment!!.toLong()
        // The calendar client comes first and the tasks client second: calendar and event ids come
        // from one provider, category ids from the other.
        val ids = LocalIdCache(calendarClient, client)

        assertEquals(calendar, ids.localCalendarId(account, "C1"))
        assertEquals(event, ids.localEventId(account, "E1", "C1"))
        assertEquals(category, ids.localCategoryId(account, "K1"))
        assertEquals(category, ids.localCategoryIdByName(account, "Red"))
        // A category name that is not found yields null rather than an error.
        assertNull(ids.localCategoryIdByName(account, "Blue"))
        // By contrast, a task-list lookup that finds no list for that account throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ids.localTaskListId(Account("other", account.type), "L1") }
        calendarClient.close()
    }

    @Test
    fun tasksTheAppChangesGoUpOnceAndServerDeletionsSpareUnsentTasks() {
        val lists = RealAndroidTaskListDb(client)
        // Its local id is read back because the app-side inserts below must refer to the list by
        // local id.
        lists.insert(account, "L1", "Tasks", 0, true, 700, "UTC", "e1")
        val listId = lists.getTaskList(account, "L1") { it.localId }!!
        val tasks = RealAndroidTaskDb(client, cache)
        // T1 is written by the store with the tag k1, so it starts clean.
        tasks.insert(account, "T1", "L1", Long.MAX_VALUE, true, "UTC", null, false, false, AndroidTask.Priority.HIGH,
            "Pay", 0, "", null, "", AndroidTask.StatusDetailed.IN_PROGRESS, null, null, null, null, null, "k1")
        // A task inserted through the plain resolver has no sync id, and so it is the only dirty
        // task.
        val local = resolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", listId); put("task_title", "New")
        })!!.lastPathSegment!!
        val categories = RealAndroidTaskCategoryDb(client, cache)
        categories.insert(account, "T1", "L1", "Red", 0)

        assertEquals(listOf(local to null), tasks.getDirtyTasks(account, "L1") { it.localId to it.syncId })
        // Writing the sync id T2 and the tag k2 onto the app's row marks it clean, so nothing is
        // dirty afterwards.
        tasks.update(account, "T2", "L1", local, eTag = com.dorderex.noos.android.db.Optional.some("k2"))
        assertEquals(emptyList<String>(), tasks.getDirtyTasks(account, "L1") { it.title })
        assertEquals(Triple(AndroidTask.Priority.HIGH, AndroidTask.StatusDetailed.IN_PROGRESS, listOf("Red")),
            tasks.getTask(account, "T1", "L1") { Triple(it.priority, it.statusDetailed, categories.getCategories(account, it.localId) { c -> c.name }) })

        // The app deletes T1 by its title, and the store reports it by sync id.
        resolver.delete(TasksContract.Tasks.CONTENT_URI, "task_title = ?", arrayOf("Pay"))
        assertEquals(listOf("T1"), tasks.getDeletedTasks(account, "L1"))
        resolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply { put("tasklist_id", listId); put("task_title", "Unsent") })
        // Only T2 is listed, so T1 is removed. Unsent survives because it has no sync id yet,
        // which leaves the sorted titles New (now T2) and Unsent.
        tasks.deleteEverythingExcept(account, listOf("T2"), "L1")
        assertEquals(listOf("New", "Unsent"), resolver.query(TasksContract.Tasks.CONTENT_URI.forSync(account), arrayOf("task_title"),
            null, null, "task_title")!!.use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } })

        lists.update(account, "L1", listId, name = com.dorderex.noos.android.db.Optional.some("Inbox"))
        resolver.delete(TasksContract.Tasklists.CONTENT_URI, null, null)
        // The list is reported by sync id and is no longer returned by getTaskLists, even though
        // it was renamed through the store just before.
        assertEquals(listOf("L1"), lists.getDeletedTaskLists(account))
        assertEquals(emptyList<String>(), lists.getTaskLists(account) { it.name })
    }
}
