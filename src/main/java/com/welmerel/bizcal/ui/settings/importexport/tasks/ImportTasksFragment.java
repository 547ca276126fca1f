/*
 * Reuses the export screen for an import. getListViewData reads the task lists from the tasks
 * provider, sorted by name without regard to case. onCreateView hides the action list and relabels
 * the button. The button (exportData) stores the chosen list's id and opens the document picker.
 * onActivityResult then opens the progress dialog with an import bundle made from the picked file
 * and that stored id. The id field is the state that links these two steps.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;

/**
 * Import screen: the task list to import into, then a .bc2t file from the document picker; the
 * import runs in the progress dialog.
 */
public class ImportTasksFragment extends BaseExportFragment {

    /**
     * onActivityResult acts on this code only and passes every other result to super.
     */
    private static final int REQUEST_FILE = 2343;

    private String[] mTaskListsIds;
    private String mChosenTaskListId;

    @Override
    public int getHeadline() {
        return R.string.tasks_import_choose_list;
    }

    @Override
    public ListViewData getListViewData() {
        Cursor cursor = mActivity.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI,
                new String[]{"tasklist_id", "tasklist_name", "tasklist_color"}, null, null, "tasklist_name COLLATE NOCASE ASC");
        if (cursor == null) {
            return null;
        }
        // All three arrays are sized by the row count and filled at the cursor's position. Index i
        // in ids, titles and colours therefore describes the same row, which lets exportData map a
        // chosen position back to an id.
        mTaskListsIds = new String[cursor.getCount()];
        String[] titles = new String[cursor.getCount()];
        int[] colors = new int[cursor.getCount()];
        while (cursor.moveToNext()) {
            mTaskListsIds[cursor.getPosition()] = cursor.getString(0);
            titles[cursor.getPosition()] = cursor.getString(1);
            colors[cursor.getPosition()] = cursor.getInt(2);
        }
        cursor.close();
        // Nothing is chosen at start and only one list can be chosen, so the user must pick a list
        // before the button goes on. The list colours are shown.
        return new ListViewData(new int[0], titles, colors, false, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // An import has no save or e-mail choice, so the action list is hidden and exportData
        // never reads actionAdapter.
        view.findViewById(R.id.export_actions).setVisibility(View.GONE);
        ((Button) view.findViewById(R.id.export_button)).setText(R.string.tasks_import);
        return view;
    }

    /** The button: with a task list chosen, asks the document picker for the file. */
    @Override
    public void exportData(ListPickerDialogAdapter listAdapter, ListPickerDialogAdapter actionAdapter) {
        int[] chosen = listAdapter.getSelectedPositions();
        if (chosen.length == 0) {
            Toast.makeText(mActivity, R.string.tasks_export_no_tasklists_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // With single choice only the first chosen position counts. The id is kept in a field
        // because the picker's result arrives later, in onActivityResult.
        mChosenTaskListId = mTaskListsIds[chosen[0]];
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without a URI, falls through to super.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The task takes a document URI or a file path.
            Uri uri = data.getData();
            String file = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
            DialogActivity.open(this, 2344, ImportExportProgressDialogFragment.class,
                    ImportExportTasksTask.createImportBundle(file, mChosenTaskListId));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
