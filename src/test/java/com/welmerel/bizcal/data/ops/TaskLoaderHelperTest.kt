/*
 * Inserts tasks into one list through the tasks provider and checks three TaskLoaderHelper
 * queries: a day range, the tasks without a due date, and a whole list. The task helper stores
 * all-day due dates as day numbers turned into milliseconds and returns each new task's id.
 */
package com.welmerel.bizcal.data.ops

import android.content.ContentValues
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bizcal.data.model.tasks.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskLoaderHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val day = 2460000 // Julian day of 2023-02-24
    private val list = context.contentResolver.insert(TasksContract.Tasklists.CONTENT_URI, ContentValues().apply {
        put("tasklist_name", "Home")
    })!!.lastPathSegment!!

    private fun task(title: String, dueDay: Int?, done: Boolean = false, parent: String = "") =
        context.contentResolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", list); put("task_title", title); put("task_status", if (done) 1 else 0)
            put("task_parent_id", parent); put("task_allday", 1)
            // Day 2440588 maps to 0 ms and each further day adds 86 400 000 ms, so due dates fall
            // on whole UTC days.
            if (dueDay != null) put("task_duedate", (dueDay - 2440588) * 86_400_000L)
        })!!.lastPathSegment!!

    private fun titles(tasks: List<*>) = tasks.map { (it as Task).title }

    @Test
    fun datedOverdueAndDatelessTasksWithTheirSubtasks() {
        task("today", day)
        task("later", day + 5)
        task("overdue", day - 3)
        task("done", day - 3, done = true)
        val noDate = task("someday", null)
        task("step", null, parent = noDate)

        assertEquals(listOf("overdue", "today"),
            titles(TaskLoaderHelper.loadTasks(context, day, day, day + 1, null, null, false, false, true, true, 0)))
        // The subtask step has no date either, yet only its parent is listed.
        assertEquals(listOf("someday"), titles(TaskLoaderHelper.loadDateLessTasks(context, true, arrayOf(list), false)))

        val all = TaskLoaderHelper.loadTasks(context, arrayOf(list), false, false, 3, true)
        // The whole list, done tasks and subtasks included, comes back in title order here, so
        // someday is at index 3 and step at 4.
        assertEquals(listOf("done", "later", "overdue", "someday", "step", "today"), titles(all))
        val step = all[4] as Task
        assertEquals(noDate, step.parentTaskId)
        // step is marked as the child of a dateless parent, someday as having subtasks.
        assertTrue(step.isParentWithoutDueDate && (all[3] as Task).isHasSubTasks)
    }
}
