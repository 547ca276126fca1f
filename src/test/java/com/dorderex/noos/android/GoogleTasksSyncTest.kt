package com.dorderex.noos.android

import android.content.ContentValues
import com.dorderex.noos.auth.android.AuthComponent
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bc2contract.TasksContract.Tasks
import com.welmerel.bizcal.data.settings.SettingsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync framework's call for a Google account brings lists, tasks and their order down and the app's tasks up. */
@RunWith(RobolectricTestRunner::class)
class GoogleTasksSyncTest {
    private val run = GoogleTasksRun(RuntimeEnvironment.getApplication())

    @After
    fun stop() = run.stop()

    @Test
    fun tasksComeDownInTheServersOrderAndTheAppsNewTaskAndOrderGoUp() {
        val account = run.signIn("bea@gmail.test")
        val work = run.server.addList("Work")
        run.server.addTask(work, "Call")
        val plan = run.server.addTask(work, "Plan")
        run.server.addTask(work, "Agenda", parent = plan)

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // Top-level tasks come first, then subtasks. A subtask's position counts within its
        // parent, so Agenda is at 0 under Plan.
        assertEquals(listOf("Call (T2, position 0, dirty 0)", "Plan (T3, position 1, dirty 0)",
            "Agenda (T4, under Plan, position 0, dirty 0)"), run.tasks())

        // The app puts a new task between Call and Plan.
        run.insertTask("Work", "Shop", position = 1)
        // Plan is moved to 2 here so that Shop at 1 does not share its position. The sync must
        // send this order up.
        run.app.contentResolver.update(Tasks.CONTENT_URI, ContentValues().apply { put("task_position", 2) }, "task_title = ?", arrayOf("Plan"))
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Call", "Shop", "Plan", "Agenda"), run.server.tasks(work).map { it.getString("title") })
        // Shop gets a server id on upload, and every row ends with dirty 0.
        assertEquals(listOf("Call (T2, position 0, dirty 0)", "Shop (T6, position 1, dirty 0)", "Plan (T3, position 2, dirty 0)",
            "Agenda (T4, under Plan, position 0, dirty 0)"), run.tasks())
    }

    @Test
    fun deletionsGoBothWays() {
        val account = run.signIn("bea@gmail.test")
        val work = run.server.addList("Work")
        val home = run.server.addList("Home")
        val call = run.server.addTask(work, "Call")
        run.server.addTask(work, "Plan")
        run.sync(account)

        run.app.contentResolver.delete(Tasks.CONTENT_URI, "task_title = ?", arrayOf("Plan"))
        run.server.deleteTask(call)
        // Three changes meet in one sync: a local task delete, a server task delete and a server
        // list delete.
        run.server.deleteList(home)
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(emptyList<String>(), run.server.tasks(work))
        assertEquals(emptyList<String>(), run.tasks())
        // Home's removal on the server drops the local list too.
        assertEquals(listOf("Work"), run.rows(TasksContract.Tasklists.CONTENT_URI, "tasklist_name", "1"))
    }

    @Test
    fun aDueTimeSurvivesGooglesDateOnlyDueButNotAnotherDate() {
        val account = run.signIn("bea@gmail.test")
        val work = run.server.addList("Work")
        run.sync(account)
        // 18 December 2026, 15:30 UTC.
        run.app.contentResolver.insert(Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", run.rows(TasksContract.Tasklists.CONTENT_URI, "tasklist_id", "1").single())
            put("task_title", "Dentist"); put("task_duedate", 1_797_607_800_000); put("task_allday", 0); put("task_timezone", "UTC")
        })
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // Google keeps only the date, at midnight UTC.
        assertEquals("2026-12-18T00:00:00Z", run.server.tasks(work).single().getString("due"))
        // Locally the time stays, and the task is not turned all-day.
        assertEquals(listOf("1797607800000 0"), run.rows(Tasks.CONTENT_URI, "task_duedate || ' ' || task_allday", "1"))

        // Another client writes the same date (the time stays), then another date (all-day on it).
        val id = run.server.tasks(work).single().getString("id")
        run.server.setDue(id, "2026-12-18T00:00:00.000Z")
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // When the server writes the same date, the local 15:30 time survives.
        assertEquals(listOf("1797607800000 0"), run.rows(Tasks.CONTENT_URI, "task_duedate || ' ' || task_allday", "1"))
        run.server.setDue(id, "2026-12-20T00:00:00.000Z")
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // A different date replaces the value with midnight UTC of that day and makes the task
        // all-day. That day's midnight, 1797552000000, plus 2 × 86400000 gives 1797724800000.
        assertEquals(listOf("1797724800000 1"), run.rows(Tasks.CONTENT_URI, "task_duedate || ' ' || task_allday", "1"))
    }

    /** A download without a stored last-download time that is not a full sync keeps the unchanged tasks it lists. */
    @Test
    fun anUnchangedTaskStaysWhenTheLastDownloadTimeIsGone() {
        val account = run.signIn("bea@gmail.test")
        run.server.addTask(run.server.addList("Work"), "Call")
        run.sync(account)

        // Sets the user's stored last-download time to 0 before the second sync.
        SettingsHelper.Sync.setUpdatedMinForUser(run.app, AuthComponent.from(run.app)!!.userManager().userByAccount(account)!!.id, 0)
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // Call is kept, unchanged and not dirty.
        assertEquals(listOf("Call (T2, position 0, dirty 0)"), run.tasks())
    }
}
