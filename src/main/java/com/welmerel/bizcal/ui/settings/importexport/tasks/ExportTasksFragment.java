/*
 * Builds the task-list picker for the task export screen and starts the export. getListViewData
 * queries the tasks content provider for every task list and fills id and title arrays indexed by
 * cursor position, with titles and colors optionally overridden from the "Name" and "Color" shared
 * preferences. exportData later maps the picker's selected positions back into those same arrays.
 * It therefore relies on getListViewData having run first and on the picker rows keeping the
 * cursor order. It then packs the chosen ids and titles into a bundle and opens the progress
 * dialog that runs ImportExportTasksTask.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportExportFragment;

public class ExportTasksFragment extends BaseExportFragment {

    /**
     * Display titles, one per picker row, kept at the same index as mTaskListsIds so a selected
     * position resolves to both.
     */
    private String[] mTaskListsTitles;
    /**
     * Task list ids by cursor position; exportData reads them back by the positions the user
     * selected.
     */
    private String[] mTaskListsIds;

    //Content Provider query parameters for tasklists
    private final String[] PROJECTION_TASKLISTS = new String[]{
                "tasklist_id",
                "tasklist_name",
                "tasklist_color",
                "tasklist_account_name"
    };

    @Override
    public int getHeadline() {
        return R.string.tasks_export_choose_lists;
    }

    @Override
    public BaseImportExportFragment.ListViewData getListViewData() {

        // Stays null if the query yields no cursor.
        int[] colors = null;
        Uri builtUri = TasksContract.Tasklists.CONTENT_URI;

        // Order: 'com.welmerel.bizcal.pro' accounts first, then 'com.google', then any other type,
        // with 'LOCAL' last. Within an account, primary lists come first, then higher access
        // level, then name ignoring case.
        String orderBy = "CASE WHEN tasklist_account_type = 'com.welmerel.bizcal.pro' THEN 0 " +
                "WHEN tasklist_account_type = 'com.google' THEN 1 " +
                "WHEN tasklist_account_type = 'LOCAL' THEN 3 ELSE 2 END ASC, " +
                "tasklist_account_name ASC, tasklist_is_primary DESC," + " " +
                "tasklist_access_level DESC, tasklist_name COLLATE NOCASE ASC";

        Cursor cursor = mActivity.getContentResolver().query(builtUri, PROJECTION_TASKLISTS, null, null, orderBy);

        if (cursor != null) {
            // Rewinds before the loop so the first moveToNext lands on row 0, matching array index
            // 0.
            cursor.moveToPosition(-1);

            mTaskListsIds = new String[cursor.getCount()];
            mTaskListsTitles = new String[cursor.getCount()];
            colors = new int[cursor.getCount()];

            while (cursor.moveToNext()) {
                // The cursor position is the array index, so all three arrays follow the sort
                // order given above.
                int cursorPos = cursor.getPosition();

                String tasklistId = cursor.getString(cursor.getColumnIndex(PROJECTION_TASKLISTS[0]));

                mTaskListsIds[cursorPos] = tasklistId;
                String title = cursor.getString(cursor.getColumnIndex(PROJECTION_TASKLISTS[1]));
                int color = cursor.getInt(cursor.getColumnIndex(PROJECTION_TASKLISTS[2]));
                String accountName = cursor.getString(cursor.getColumnIndex(PROJECTION_TASKLISTS[3]));

                // The preference key joins id, account name and provider title with no separator,
                // e.g. id "5", account "a@b" and title "Work" give "5a@bWork"; without a stored
                // override the provider title is kept.
                mTaskListsTitles[cursorPos] = mActivity.getSharedPreferences("Name", Context.MODE_PRIVATE).getString(tasklistId + accountName + title, title);
                // Same key scheme, but built with the provider color number instead of the title;
                // the provider color is the fallback.
                colors[cursorPos] = mActivity.getSharedPreferences("Color", Context.MODE_PRIVATE).getInt(tasklistId + accountName + color, color);
            }

            cursor.close();
        }

        // An empty cursor still produces empty arrays here, so an empty list is returned; null
        // comes back only if no cursor was ever obtained.
        if (mTaskListsTitles != null) {
            return new BaseImportExportFragment.ListViewData(new int[0], mTaskListsTitles, colors, true, true);
        }

        return null;
    }

    @Override
    public void exportData(ListPickerDialogAdapter listAdapter, ListPickerDialogAdapter actionAdapter) {
        int[] chosenCalendarListItemPositions = listAdapter.getSelectedPositions();

        // With no list chosen, the user is told so and nothing is started.
        if (chosenCalendarListItemPositions.length == 0) {
            Toast.makeText(mActivity, R.string.tasks_export_no_tasklists_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        String[] tasklistIds = new String[chosenCalendarListItemPositions.length];
        String[] tasklistTitles = new String[chosenCalendarListItemPositions.length];

        int index = 0;

        for (int position : chosenCalendarListItemPositions) {
            tasklistIds[index] = mTaskListsIds[position];
            tasklistTitles[index] = mTaskListsTitles[position];
            index++;
        }

        // Only the first selected action is read; position 1 means send by email, and any other
        // position saves to storage.
        int actionChoice = actionAdapter.getSelectedPositions()[0];
        boolean email = actionChoice == 1;

        Bundle dialogArguments = ImportExportTasksTask.createExportBundle(tasklistIds, tasklistTitles, email);

        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, dialogArguments);
    }
}
