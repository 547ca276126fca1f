/*
 * Checks the tasks export and import screens that are reached from MainActivity's Settings menu,
 * up to what their progress dialog reports. Each test seeds lists and tasks through the content
 * provider, opens a settings entry by position with openSettingsScreen, presses the screen's
 * button and plays the started DialogActivity with runDialog until its OK button shows. The export
 * test then reads the file that the share intent points at. The import test gives the screen a
 * hand-written file as the picker's result and queries the target list. The init block and main
 * run in declaration order, so the application is prepared before MainActivity is created.
 */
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
import com.welmerel.bizcal.permissions.PermissionGroup
import com.welmerel.bizcal.pro.R
import com.welmerel.bizcal.ui.MainActivity
import com.welmerel.bizcal.ui.changelog.ChangelogUtil
import com.welmerel.bizcal.ui.dialogs.DialogActivity
import com.welmerel.bizcal.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportTasksFragmentTest {
    init { // a returning user: changelog seen, calendar allowed
        // Marking the changelog seen and granting calendar keep MainActivity from starting
        // anything on its own, so the next started activity that the tests read is Settings.
        ChangelogUtil.markCurrentVersionAsSeen(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionGroup.CALENDAR)
    }
    /**
     * Declared after init on purpose: Kotlin runs property initialisers and init blocks from top
     * to bottom.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the new row's id from the URI the provider gives back. The !! makes a failed insert
     * fail the test at once.
     */
    private fun insert(uri: Uri, vararg values: Pair<String, String>) = main.contentResolver.insert(uri,
        ContentValues().apply { values.forEach { (k, v) -> put(k, v) } })!!.lastPathSegment!!

    /** MainActivity's menu, Settings, then the settings entry at [position]. */
    private fun openSettingsScreen(position: Int): SettingsActivity {
        shadowOf(main).clickMenuItem(R.id.nav_settings)
        // The menu starts Settings for a result, so its intent is taken from the for-result queue,
        // not from getNextStartedActivity.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        shadowOf(settings.findViewById<ListView>(R.id.settings_list)).performItemClick(position)
        // The chosen entry starts a second SettingsActivity for a result. Building that activity
        // from the intent gives the export or the import screen.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
    }

    /** Runs the progress dialog the screen started (turned while its task runs, if asked) until its OK shows; returns it. */
    private fun runDialog(screen: Activity, turn: Boolean = false): DialogActivity {
        val started = shadowOf(screen).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(DialogActivity::class.java, started.intent).setup()
        // recreate destroys and rebuilds the dialog, as a configuration change does, while its
        // task may still be running. The rebuilt instance must still get the final progress text.
        if (turn) controller.recreate()
        val dialog = controller.get()
        val ok = dialog.findViewById<Button>(R.id.dialog_positive_button)!!
        // At most 100 polls of 50 ms, about 5 seconds. If OK never shows, the dialog is still
        // returned and the caller's text assertion fails.
        for (i in 0 until 100) {
            if (ok.visibility == View.VISIBLE) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return dialog
    }

    private fun progressText(dialog: Activity) = dialog.findViewById<TextView>(R.id.import_export_progress_text)!!.text.toString()

    /** Export: settings → export screen, its export button, the dialog host, the result. */
    @Test
    fun exportScreenFromTheSettingsRunsTheExportInDialogActivity() {
        val work = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Work")
        val home = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Home")
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Call")
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to work, "task_title" to "Plan")
        insert(TasksContract.Tasks.CONTENT_URI, "tasklist_id" to home, "task_title" to "Shop")

        val screen = openSettingsScreen(0)
        // Entry 0 is the export screen, which its title identifies.
        assertEquals(main.getString(R.string.tasks_export), screen.title)

        // No list chosen: a toast, no dialog. Then "Work" (after "Home") and "Send by e-mail".
        val exportButton = screen.findViewById<Button>(R.id.export_button)!!
        exportButton.performClick()
        // With no list chosen, nothing is started for a result and only the toast shows.
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
        assertEquals(main.getString(R.string.tasks_export_no_tasklists_selected), ShadowToast.getTextOfLatestToast())
        shadowOf(screen.findViewById<ListView>(R.id.export_list)).performItemClick(1)
        shadowOf(screen.findViewById<ListView>(R.id.export_actions)).performItemClick(1)
        exportButton.performClick()

        val dialog = runDialog(screen)
        assertEquals(main.getString(R.string.tasks_export), dialog.supportActionBar!!.title.toString())
        // The count is two because only Work's Call and Plan are exported. Shop belongs to Home.
        assertEquals("2 tasks exported", progressText(dialog))
        // The dialog starts a chooser, and the actual ACTION_SEND intent is wrapped in its
        // EXTRA_INTENT.
        val send = shadowOf(dialog).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Intent.ACTION_SEND to "com.welmerel.bizcal.pro.fileprovider2", send.action to stream.authority)
        // The file name starts with the list name and two dashes, and the file lives under
        // cache/exports, which the provider URI exposes as /cache/.
        assertEquals(true, stream.path!!.matches(Regex("/cache/exports/Work--.*\\.bc2t")))
        // Removing the /cache/ prefix turns the URI path back into a file under cacheDir.
        val json = File(main.cacheDir, stream.path!!.removePrefix("/cache/")).readText().replace("\n", "")
        // Each title is searched for in quotes. Call and Plan must be in the file, and Shop, from
        // the other list, must not.
        assertEquals(listOf(true, true, false), listOf("Call", "Plan", "Shop").map { json.contains("\"$it\"") })

        dialog.findViewById<Button>(R.id.dialog_positive_button)!!.performClick()
        assertEquals(true, dialog.isFinishing)
        // OK finishes the dialog with RESULT_OK and passes the task's own code, -8 for this
        // export, under result_code.
        assertEquals(Activity.RESULT_OK to -8, shadowOf(dialog).resultCode to shadowOf(dialog).resultIntent.getIntExtra("result_code", 0))
    }

    /** Import: settings → import screen, the chosen list, the document picker's file, the dialog, turned while it runs. */
    @Test
    fun importScreenReadsThePickedFileIntoTheChosenList() {
        val home = insert(TasksContract.Tasklists.CONTENT_URI, "tasklist_name" to "Home")
        val file = File(main.cacheDir, "tasks.bc2t")
        // A hand-written .bc2t file: a JSON array with one task, then two separator lines, each
        // followed by an empty array.
        file.writeText("[{\"mTitle\":\"Call\",\"mDescription\":\"\"}]\n****///****\n[]\n****//CATEGORIES//****\n[]\n")

        val screen = openSettingsScreen(1)
        // Home is the only list, so row 0 is the import target.
        shadowOf(screen.findViewById<ListView>(R.id.export_list)).performItemClick(0)
        screen.findViewById<Button>(R.id.export_button)!!.performClick()
        // On the import screen the button starts ACTION_OPEN_DOCUMENT rather than the dialog. The
        // dialog starts only after receiveResult.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The dialog is recreated while the import runs, so this text shows the count reached the
        // new instance.
        assertEquals("1 task imported", progressText(runDialog(screen, turn = true)))
        // Reads the titles of the Home list only. generateSequence stops at the first null, which
        // comes after the cursor's last row.
        val titles = main.contentResolver.query(TasksContract.Tasks.CONTENT_URI, arrayOf("task_title"), "tasklist_id = ?", arrayOf(home), null)!!
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        assertEquals(listOf("Call"), titles)
    }
}
