/*
 * Drives the tasks export and import end to end under Robolectric and prints what each step
 * produced, with no assertions. run seeds two lists and three tasks through the content resolver,
 * opens Settings from MainActivity's menu, exports one list, then imports the written file into
 * the other list and prints the provider's tasks before and after. open builds each settings
 * screen from the intent the previous screen started, choose clicks a list row by its title, and
 * runDialog plays the progress dialog that each action starts and hands its result back. The steps
 * must run in this order, because each one reads the intent that the step before it left in the
 * shadow activity's queue.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: from MainActivity's menu to the settings, the export
 * screen saves the list "Work" as a .bc2t file; the import screen reads that file (the run plays the
 * document picker) into the list "Home". Prints each screen and the provider's tasks.
 */
public class TasksImportExportRun implements Runnable {

    @Override
    public void run() {
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // insert returns the new row's id. The list ids are kept so that the tasks below can
            // point at their list through tasklist_id.
            String work = insert(main, TasksContract.Tasklists.CONTENT_URI, "tasklist_name", "Work");
            String home = insert(main, TasksContract.Tasklists.CONTENT_URI, "tasklist_name", "Home");
            insert(main, TasksContract.Tasks.CONTENT_URI, "tasklist_id", work, "task_title", "Call");
            insert(main, TasksContract.Tasks.CONTENT_URI, "tasklist_id", work, "task_title", "Plan");
            insert(main, TasksContract.Tasks.CONTENT_URI, "tasklist_id", home, "task_title", "Shop");
            // Prints the seeded tasks before the export, for comparison with the print at the end.
            printTasks(main);

            shadowOf(main).clickMenuItem(R.id.nav_settings);
            // Clicking the menu item only records the started intent. open must build a
            // SettingsActivity from that intent to get a live screen.
            SettingsActivity settings = open(shadowOf(main).getNextStartedActivity());
            DeviceLauncher.show(settings, "Settings");

            // Row 0 of the settings list leads to the export screen and row 1 to the import
            // screen, as the two clicks in this run use them.
            shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(0);
            SettingsActivity export = open(shadowOf(settings).getNextStartedActivity());
            choose(export, "Work");
            // Picks action row 0. The export file is then looked up in the documents folder below,
            // not taken from a share intent.
            shadowOf((ListView) export.findViewById(R.id.export_actions)).performItemClick(0);
            DeviceLauncher.show(export, "ExportTasks");
            export.findViewById(R.id.export_button).performClick();
            // The export runs inside the DialogActivity that the button started. runDialog waits
            // for it to finish, so the file exists before the folder is listed.
            runDialog(export);
            // Only .bc2t files in FileUtil's documents folder are listed. An empty listing makes
            // files[0] throw, and with several files it takes whichever one listFiles returns
            // first.
            File[] files = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG).listFiles((dir, name) -> name.endsWith(".bc2t"));
            System.out.println("saved: " + files[0]);

            // Reuses the settings screen that is still alive rather than opening Settings from the
            // menu again.
            shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(1);
            SettingsActivity taskImport = open(shadowOf(settings).getNextStartedActivity());
            choose(taskImport, "Home");
            DeviceLauncher.show(taskImport, "ImportTasks");
            // The import screen reuses the export_button id. Here it starts the document picker
            // for a result instead of the dialog.
            taskImport.findViewById(R.id.export_button).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(taskImport).getNextStartedActivityForResult();
            System.out.println("document picker: " + picker.intent.getAction() + " -> " + files[0].getName());
            // Answers the picker with RESULT_OK and a file URI of the exported file, which the
            // import screen then reads as if it had been picked.
            shadowOf(taskImport).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(files[0])));
            runDialog(taskImport);
            // Uses the same resolver as the first print, so the imported tasks appear under the
            // Home list id next to the originals.
            printTasks(main);
        } catch (Exception e) {
            // Runnable.run cannot declare checked exceptions, so the InterruptedException from
            // runDialog's sleep is rethrown unchecked, and this still stops the run.
            throw new RuntimeException(e);
        }
    }

    /** Starts and shows the settings screen the intent names. */
    static SettingsActivity open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
        // Idling the main looper runs whatever the screen posted during setup, so its lists are
        // filled before choose or a click looks up rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void choose(Activity screen, String title) {
        ListView list = screen.findViewById(R.id.export_list);
        // Compares each item with String.equals, so every row with that title is clicked. If
        // nothing matches, nothing is clicked and the screen keeps no choice.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** Runs the progress dialog the screen started until its OK shows, then hands its result back. */
    private static void runDialog(Activity screen) throws Exception {
        // Takes the next activity started for a result and builds it as a DialogActivity. It must
        // be the dialog the action started.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().visible().get();
        View ok = dialog.findViewById(R.id.dialog_positive_button);
        // Polls at most 200 times, 50 ms each, for about 10 seconds. The sleep lets the background
        // work advance and the idle delivers its posted updates to the views. The loop stops even
        // if OK never shows.
        for (int i = 0; i < 200 && ok.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(dialog.getSupportActionBar().getTitle() + ": "
                + ((TextView) dialog.findViewById(R.id.import_export_progress_text)).getText());
        ok.performClick();
        // Delivers the dialog's result code and intent to the screen, as the framework would once
        // the dialog finishes.
        shadowOf(screen).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private static String insert(Activity activity, Uri uri, String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The provider returns the new row's URI, and its last path segment is the id. Keys and
        // values alternate, so an odd count throws on i + 1.
        return activity.getContentResolver().insert(uri, values).getLastPathSegment();
    }

    private static void printTasks(Activity activity) {
        // Sorted by tasklist_id and then task_title so the printed line stays stable. Column 1 is
        // the list id and column 0 the title.
        try (Cursor cursor = activity.getContentResolver().query(TasksContract.Tasks.CONTENT_URI,
                new String[]{"task_title", "tasklist_id"}, null, null, "tasklist_id, task_title")) {
            StringBuilder tasks = new StringBuilder("tasks (list id: title):");
            while (cursor.moveToNext()) {
                tasks.append(' ').append(cursor.getString(1)).append(": ").append(cursor.getString(0)).append(';');
            }
            System.out.println(tasks);
        }
    }
}
