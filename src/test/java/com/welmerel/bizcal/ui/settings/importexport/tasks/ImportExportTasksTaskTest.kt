/*
 * Tests ImportExportTasksTask directly, without its screens. Bundles made by createExportBundle
 * and createImportBundle are run, and the listener's final result code and count are checked
 * together with what lands in the provider. run executes the task on the calling thread through an
 * inline Executor, then idles the main looper so that onFinished is delivered before run returns.
 * The tests export seeded lists into FileUtil's documents folder, import the written file into an
 * emptied provider or back into its own list, and import a missing file. removeExports clears that
 * folder after each test, so single() sees only the current test's file.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bizcal.data.model.tasks.Task
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper
import com.welmerel.bizcal.data.ops.TaskLoaderHelper
import com.welmerel.bizcal.data.model.tasks.TaskReminder
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.welmerel.bizcal.util.FileUtil
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ImportExportTasksTaskTest {
    /**
     * A plain Activity serves as the task's context and as the owner of the resolver used
     * throughout.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val resolver = activity.contentResolver

    private fun insert(uri: Uri, vararg values: Pair<String, Any?>) = resolver.insert(uri, ContentValues().apply {
        // Int values are stored as integers and everything else as a nullable String, so any other
        // type throws ClassCastException.
        values.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v as String?) }
    })!!.lastPathSegment!!

    /** Runs the task on this thread and returns (result code, count). */
    private fun run(arguments: android.os.Bundle): Pair<Int, Int> {
        // Stays 0 to 0 if onFinished never runs, so a task that never finishes shows up as a
        // mismatch in the caller's assertion.
        var result = 0 to 0
        val task = ImportExportTasksTask(activity, arguments)
        task.setListener(object : BaseAsyncTask.OnImportExportListener {
            override fun onProgress(count: Int) {}
            override fun onFinished(resultCode: Int, count: Int) { result = resultCode to count }
        })
        // The Executor runs the background work immediately on this thread. Results posted to the
        // main looper wait for the idle below.
        task.executeOnExecutor(Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** The export folder is shared by the tests of this run: leave it as it was found. */
    @After
    fun removeExports() {
        File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).deleteRecursively()
    }

    /**
     * Loads one list's tasks and casts each one to Task. The tests compare these tasks by
     * position, so they rely on the loader's order.
     */
    private fun tasks(list: String) = TaskLoaderHelper.loadTasks(activity, arrayOf(list), true, false, 3, true).map { it as Task }

    @Test
    fun exportsChosenListsToABc2tFileAndImportsItIntoAnEmptyList() {
        val work = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Work")
        val home = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Home")
        val call = insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Call", "task_description" to "Bob", "task_priority" to 2)
        val plan = insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Plan", "task_description" to "")
        // Draft is a subtask of Plan through task_parent_id.
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Draft", "task_parent_id" to plan, "task_status" to 1)
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to home, "task_title" to "Shop")
        insert(TasksContract.Reminders.CONTENT_URI, "task_id" to call, "reminder_minutes" to 15, "reminder_method" to 1)
        // The category is tied to Call by itemId. 0xFFFF0000 does not fit an Int literal, so it is
        // written as a Long and converted.
        insert(TasksContract.Categories.ITEMS_URI, "itemId" to call, "name" to "Red", "color" to 0xFFFF0000.toInt())

        // The export reports code -8 and counts Call, Plan and Draft, the three Work tasks. Shop
        // in Home is left out.
        assertEquals(-8 to 3, run(ImportExportTasksTask.createExportBundle(arrayOf(work), arrayOf("Work"), false)))
        val file = File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).listFiles()!!.single { it.name.endsWith(".bc2t") }
        assertEquals(true, file.name.startsWith("Work--"))

        // An empty provider: everything removed for good, one new list to import into.
        resolver.delete(TasksContract.Tasklists.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
            .appendQueryParameter("account_name", "x").appendQueryParameter("account_type", "x").build(), null, null)
        val target = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Imported")

        // The import reports -5, and its count of 3 includes the subtask.
        assertEquals(-5 to 3, run(ImportExportTasksTask.createImportBundle(file.path, target)))
        val imported = tasks(target)
        assertEquals(listOf("Call", "Plan", "Draft"), imported.map { it.title })
        // The parent link is rewritten to the new id of the imported Plan.
        assertEquals(imported[1].itemId, imported[2].parentTaskId)
        assertEquals(true, imported[1].isStatus) // closed: its only subtask is done
        // Call's 15-minute reminder is carried over with the task.
        assertEquals(listOf(15), imported[0].getReminders(resolver).map { (it as TaskReminder).minutes })
        var categories = ItemContentLoaderHelper.loadCategoriesForItem(activity, imported[0].itemId, true)
        // Polls up to 50 times at 100 ms, because the category links may be written only after run
        // returns.
        for (i in 0 until 50) {
            if (categories.isNotEmpty()) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            categories = ItemContentLoaderHelper.loadCategoriesForItem(activity, imported[0].itemId, true)
        }
        assertEquals(listOf("Red" to 0xFFFF0000.toInt()), categories.map { it.name to it.color })
    }

    @Test
    fun importingAListIntoItselfUpdatesTheMatchingTasksInsteadOfAddingThem() {
        val work = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Work",
            "tasklist_account_name" to "Local", "tasklist_account_type" to "LOCAL")
        val call = insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Call", "task_description" to "Bob", "task_priority" to 2)
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Plan", "task_description" to "")
        assertEquals(-8 to 2, run(ImportExportTasksTask.createExportBundle(arrayOf(work), arrayOf("Work"), false)))
        val file = File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).listFiles()!!.single()
        // Changes Call's priority after the export, so the import has to bring back the exported
        // value of 2.
        resolver.update(Uri.withAppendedPath(TasksContract.Tasks.CONTENT_URI, call), ContentValues().apply { put("task_priority", 0) }, null, null)

        // Importing into the source list also counts 2, yet the list still holds two tasks and
        // Call keeps its id, so matching tasks are updated in place.
        assertEquals(-5 to 2, run(ImportExportTasksTask.createImportBundle(file.path, work)))
        assertEquals(listOf("Call" to 2, "Plan" to 0), tasks(work).map { it.title to it.priority })
        assertEquals(call, tasks(work)[0].itemId)
    }

    @Test
    fun aFileThatCannotBeOpenedFailsTheImport() {
        val target = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Imported")
        // Never created, so opening it fails.
        val missing = File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG, "Missing.bc2t")

        // The import fails with -1 and a count of 0, and the target list stays empty.
        assertEquals(-1 to 0, run(ImportExportTasksTask.createImportBundle(missing.path, target)))
        assertEquals(emptyList<Task>(), tasks(target))
    }
}
