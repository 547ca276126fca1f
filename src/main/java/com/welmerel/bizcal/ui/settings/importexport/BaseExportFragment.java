/*
 * Builds the shared export layout: a headline, an item list filled from getListViewData, and a
 * single-choice list of actions from the export_actions array. Selection state lives in the two
 * adapters, which the button hands to the subclass's exportData. When getListViewData returns
 * null, no item list is built and the button does nothing. Subclasses can call super.onCreateView
 * and then restyle the returned view.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogAdapter;

/**
 * An export screen: the items to export, the action (0 save to the device, 1 send by e-mail) and
 * an export button that hands both choices to {@link #exportData}.
 */
public abstract class BaseExportFragment extends BaseImportExportFragment {

    private ListPickerDialogAdapter mListAdapter;
    private ListPickerDialogAdapter mActionAdapter;

    /** Exports the chosen items in the chosen way. */
    public abstract void exportData(ListPickerDialogAdapter listAdapter, ListPickerDialogAdapter actionAdapter);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_export, container, false);
        ((TextView) view.findViewById(R.id.export_headline)).setText(getHeadline());

        ListViewData data = getListViewData();
        if (data != null) {
            // Colours reach the adapter only when the data asks for them to be shown; otherwise
            // the rows get none.
            mListAdapter = new ListPickerDialogAdapter(mActivity, data.mTitles, null, data.mShowColors ? data.mColors : null,
                    null, null, false, data.mMultipleChoice, -1);
            mListAdapter.setSelectedPositions(data.mSelectedPositions, true);
            ListView list = view.findViewById(R.id.export_list);
            list.setAdapter(mListAdapter);
            // A tap changes the selection inside the adapter, and exportData later reads it from
            // there, so no separate selection state is kept.
            list.setOnItemClickListener((parent, row, position, id) -> mListAdapter.selectPosition(position));
        }

        mActionAdapter = new ListPickerDialogAdapter(mActivity, getResources().getStringArray(R.array.export_actions), null, null,
                null, null, false, false, 0);
        ListView actions = view.findViewById(R.id.export_actions);
        actions.setAdapter(mActionAdapter);
        // The action list keeps its choice the same way, which makes the adapter itself the record
        // of the chosen action.
        actions.setOnItemClickListener((parent, row, position, id) -> mActionAdapter.selectPosition(position));

        view.findViewById(R.id.export_button).setOnClickListener(v -> {
            // mListAdapter stays null when getListViewData returned null, so subclasses never
            // receive a null list adapter.
            if (mListAdapter != null) {
                exportData(mListAdapter, mActionAdapter);
            }
        });
        return view;
    }
}
