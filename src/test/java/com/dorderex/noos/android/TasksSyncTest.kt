package com.dorderex.noos.android

import android.accounts.AccountManager
import android.content.ContentValues
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import com.dorderex.noos.android.TasksSyncStart.Companion.ANN
import com.welmerel.bc2contract.TasksContract.Categories
import com.welmerel.bc2contract.TasksContract.Reminders
import com.welmerel.bc2contract.TasksContract.TaskAttachments
import com.welmerel.bc2contract.TasksContract.Tasklists
import com.welmerel.bc2contract.TasksContract.Tasks
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.calendar.CalendarProviderStandIn

/** The sync framework's call for the tasks authority of a Microsoft account. */
@RunWith(RobolectricTestRunner::class)
class TasksSyncTest {
    init {
        CalendarProviderStandIn.install()
    }

    private val run = TasksSyncRun(SyncRun(RuntimeEnvironment.getApplication()))
    private val server = run.sync.graph.tasks
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    /**
     * Signs in before the server fixtures are built; the first sync happens inside each test.
     */
    private val account = run.sync.signIn(ANN)
    private val work = server.addFolder(ANN, "Work")
    /**
     * Call is due at midnight with a reminder 30 minutes before, which comes down as
     * reminder_minutes 30.
     */
    private val call = server.addTask(ANN, work, JSONObject("""{"subject":"Call","categories":["Clients"],"isReminderOn":true,
        "dueDateTime":{"dateTime":"2026-12-18T00:00:00.0000000","timeZone":"UTC"},
        "reminderDateTime":{"dateTime":"2026-12-17T23:30:00.0000000","timeZone":"UTC"}}"""))
    private val errands = server.addFolder(ANN, "Errands")
    private val shop = server.addTask(ANN, errands, JSONObject("""{"subject":"Shop"}"""))
    private val milk = server.addCheckListItem(ANN, shop, "Milk")

    @After
    fun stop() = run.sync.stop()

    /**
     * The selection defaults to "1", which matches every row.
     */
    private fun rows(uri: Uri, column: String, selection: String = "1", vararg args: String) = run.sync.rows(uri, column, selection, *args)

    private fun serverTitles(folder: String) = server.tasks(ANN, folder).map { it.getString("subject") }

    @Test
    fun outlookAndToDoTasksComeDownAndANewLocalTaskGoesUp() {
        // The category is added before the first sync; Call already names it.
        server.addCategory(ANN, "Clients", "preset7")
        server.addAttachment(ANN, call, JSONObject("""{"@odata.type":"#microsoft.graph.referenceAttachment",
            "name":"Notes","sourceUrl":"https://contoso.test/notes","isFolder":false,"providerType":"oneDriveBusiness"}"""))
        server.addAttachment(ANN, shop, JSONObject("""{"@odata.type":"#microsoft.graph.taskFileAttachment",
            "name":"list.txt","contentType":"text/plain","contentBytes":"TWlsaw=="}"""))

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // Tasks is a list the test did not add; it comes down before Work and Errands.
        assertEquals(listOf("Tasks", "Work", "Errands"), rows(Tasklists.CONTENT_URI, "tasklist_name"))
        assertEquals(listOf("Call", "Shop", "Milk"), rows(Tasks.CONTENT_URI, "task_title"))
        // Milk becomes a subtask: its task_parent_id is Shop's task_id.
        assertEquals(rows(Tasks.CONTENT_URI, "task_id", "task_title = ?", "Shop"), rows(Tasks.CONTENT_URI, "task_parent_id", "task_title = ?", "Milk"))
        // preset7 comes down as the colour #3a96dd.
        assertEquals(listOf("Clients ${Color.parseColor("#3a96dd")}"), rows(Categories.CONTENT_URI, "name || ' ' || color"))
        assertEquals(listOf("Clients"), rows(Categories.ITEMS_URI, "name"))
        assertEquals(listOf("30"), rows(Reminders.CONTENT_URI, "reminder_minutes"))
        // The link keeps its URL, and the file's bytes come down as a base64 data URL.
        assertEquals(setOf("Notes https://contoso.test/notes", "list.txt data:text/plain;base64,TWlsaw=="),
            rows(TaskAttachments.CONTENT_URI, "name || ' ' || sourceUrl").toSet())

        // The app adds a task to Work: it goes up and keeps the server's id; a second sync leaves Milk and the files.
        run.insertTask("Work", "Plan")
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        val plan = server.tasks(ANN, work).single { it.getString("subject") == "Plan" }.getString("id")
        // Plan's row holds the server id and is no longer dirty.
        assertEquals(listOf(plan), rows(Tasks.CONTENT_URI, "sync_external_id", "task_title = ? AND sync_changed_flag = 0", "Plan"))
        assertEquals(listOf("Milk"), rows(Tasks.CONTENT_URI, "task_title", "task_parent_id != ''"))
        // The second sync duplicates neither Milk nor the two attachments.
        assertEquals(2, rows(TaskAttachments.CONTENT_URI, "name").size)
    }

    /** A renamed and a deleted task, and a category in a preset's colour, go up; the deleted task's checklist item goes too. */
    @Test
    fun localChangesGoUp() {
        run.sync(account)
        resolver.update(Tasks.CONTENT_URI, ContentValues().apply { put("task_title", "Call back") }, "task_title = ?", arrayOf("Call"))
        // Deleting Shop locally also removes its subtask Milk once the sync runs, as the later
        // title check shows.
        resolver.delete(Tasks.CONTENT_URI, "task_title = ?", arrayOf("Shop"))
        resolver.insert(Categories.CONTENT_URI, ContentValues().apply {
            // This is a local category with #5fbe7d and no sync id; the sync sends it up as
            // preset4.
            put("accountName", account.name); put("accountType", account.type); put("name", "Home"); put("color", Color.parseColor("#5fbe7d"))
        })

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Call back"), serverTitles(work))
        assertEquals(emptyList<String>(), serverTitles(errands))
        assertEquals(listOf("Home preset4"), server.categories(ANN).map { it.getString("displayName") + " " + it.getString("color") })
        assertEquals(listOf("Call back"), rows(Tasks.CONTENT_URI, "task_title"))
        // No task row is left dirty after the upload.
        assertEquals(emptyList<String>(), rows(Tasks.CONTENT_URI, "task_title", "sync_changed_flag != 0"))
        // The local category now holds the server category's id.
        assertEquals(listOf(server.categories(ANN).single().getString("id")), rows(Categories.CONTENT_URI, "sync_external_id", "sync_changed_flag = 0"))
    }

    /** A current-month sync brings the checklist items of To Do tasks due in the month only; the next regular sync brings the rest. */
    @Test
    fun aCurrentMonthSyncTakesTasksDueInTheMonth() {
        val due = server.addTask(ANN, errands, JSONObject("""{"subject":"Post",
            "dueDateTime":{"dateTime":"2026-12-20T00:00:00.0000000","timeZone":"UTC"}}"""))
        server.addCheckListItem(ANN, due, "Stamps")
        // The current-month extras are a flag and the month's start and end, in Graph's date-time
        // form.
        val month = Bundle().apply {
            putBoolean(SyncAdapter.DATA_EXTRA_CURRENT_MONTH, true)
            putString(SyncAdapter.DATA_EXTRA_CURRENT_MONTH_START, "2026-12-01T00:00:00.0000000")
            putString(SyncAdapter.DATA_EXTRA_CURRENT_MONTH_END, "2026-12-31T23:59:59.9999999")
        }

        assertEquals(0L, run.sync(account, month).stats.numIoExceptions)
        // Only Post is due in the window, so only its item Stamps comes down. Shop has no due
        // date, so Milk waits.
        assertEquals(listOf("Stamps"), rows(Tasks.CONTENT_URI, "task_title", "task_parent_id != ''"))
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // A regular sync then adds Milk.
        assertEquals(listOf("Stamps", "Milk"), rows(Tasks.CONTENT_URI, "task_title", "task_parent_id != ''"))
    }

    /** Outlook renames a task and deletes another, To Do checks a checklist item: the next sync brings each change. */
    @Test
    fun serverChangesComeDown() {
        val old = server.addTask(ANN, work, JSONObject("""{"subject":"Old"}"""))
        // Old is added before the first sync so that it has a local row for the server delete to
        // remove.
        run.sync(account)
        server.updateTask(ANN, call, JSONObject("""{"subject":"Call back"}"""))
        server.deleteTask(ANN, old)
        server.updateCheckListItem(ANN, shop, milk, JSONObject("""{"isChecked":true}"""))

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Call back", "Shop", "Milk"), rows(Tasks.CONTENT_URI, "task_title"))
        // A checked checklist item comes down as task_status 1.
        assertEquals(listOf("1"), rows(Tasks.CONTENT_URI, "task_status", "task_title = ?", "Milk"))
    }

    /**
     * A shared mailbox set for the account gets only the Outlook path: its task comes down, not its To Do checklist item,
     * and its reminder without a due date is not kept, as for To Do tasks.
     */
    @Test
    fun aSharedMailboxGetsOnlyTheOutlookPath() {
        val bob = "bob@contoso.test"
        // The second mailbox's only folder gets a task with a reminder but no due date, plus a
        // checklist item.
        val lockUp = server.addTask(bob, server.folders(bob).single().getString("id"), JSONObject("""{"subject":"Lock up",
            "isReminderOn":true,"reminderDateTime":{"dateTime":"2026-12-17T23:30:00.0000000","timeZone":"UTC"}}"""))
        server.addCheckListItem(bob, lockUp, "Keys")
        // This user data names the mailbox as shared for the account.
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "noos_shared_principals", bob)

        run.sync(account)
        // Lock up comes down, but Keys does not.
        assertEquals(listOf("Lock up"), rows(Tasks.CONTENT_URI, "task_title", "task_title IN (?, ?)", "Lock up", "Keys"))
        assertEquals(emptyList<String>(), rows(Reminders.CONTENT_URI, "reminder_minutes", "task_title = ?", "Lock up"))
    }
}
