package com.welmerel.bizcal.ui.settings.importexport.tasks

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bizcal.pro.R
import com.welmerel.bizcal.ui.MainActivity
import com.welmerel.bizcal.ui.dialogs.DialogActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportTasksFragmentTest {

    /** The screen, keeping what comes back to its onActivityResult. */
    class Screen : ExportTasksFragment() {
        var result: Triple<Int, Int, Intent?>? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            result = Triple(requestCode, resultCode, data)
        }
    }

    /** P10: the screen in MainActivity's content container, its export button, the dialog host, the result back. */
    @Test
    fun exportButtonRunsTheExportInDialogActivityAndHandsTheResultBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun insert(uri: Uri, vararg values: Pair<String, String>) = main.contentResolver.insert(uri,
            ContentValues().apply { values.forEach { (k, v) -> put(k, v) } })!!.lastPathSegment!!
        val work = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Work")
        val home = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Home")
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Call")
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Plan")
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to home, "task_title" to "Shop")

        val screen = Screen()
        main.showNavigationPosition(13, screen)
        shadowOf(Looper.getMainLooper()).idle()

        // No list chosen: a toast, no dialog. Then "Work" (after "Home") and "Send by e-mail".
        val exportButton = screen.requireView().findViewById<Button>(R.id.export_button)!!
        exportButton.performClick()
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        assertEquals(main.getString(R.string.tasks_export_no_tasklists_selected), ShadowToast.getTextOfLatestToast())
        shadowOf(screen.requireView().findViewById<ListView>(R.id.export_list)).performItemClick(1)
        shadowOf(screen.requireView().findViewById<ListView>(R.id.export_actions)).performItemClick(1)
        exportButton.performClick()

        val started = shadowOf(main).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, started.intent).setup().get()
        assertEquals(main.getString(R.string.tasks_export), dialog.supportActionBar!!.title.toString())
        val ok = dialog.findViewById<Button>(R.id.dialog_positive_button)!!
        for (i in 0 until 100) {
            if (ok.visibility == View.VISIBLE) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("2 tasks exported", dialog.findViewById<TextView>(R.id.import_export_progress_text)!!.text.toString())
        val send = shadowOf(dialog).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Intent.ACTION_SEND to "com.welmerel.bizcal.pro.fileprovider2", send.action to stream.authority)
        assertEquals(true, stream.path!!.matches(Regex("/cache/exports/Work--.*\\.bc2t")))
        val json = File(main.cacheDir, stream.path!!.removePrefix("/cache/")).readText().replace("\n", "")
        assertEquals(listOf(true, true, false), listOf("Call", "Plan", "Shop").map { json.contains("\"$it\"") })

        ok.performClick()
        assertEquals(true, dialog.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        val (requestCode, resultCode, data) = screen.result!!
        assertEquals(listOf(2342, Activity.RESULT_OK, -8), listOf(requestCode, resultCode, data!!.getIntExtra("result_code", 0)))
    }
}
