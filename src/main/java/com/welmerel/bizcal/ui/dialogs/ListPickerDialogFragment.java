/*
 * Builds the arguments for a pick list, then a ListView fed by ListPickerDialogAdapter inside a
 * DialogActivity. The shorter createBundle overloads all end in the five-argument one, and only
 * the four-argument one sets multiple choice. In single choice a tap ends the dialog at once. In
 * multiple choice taps toggle entries, and OK returns the adapter's positions. Back goes through
 * callFinish with RESULT_CANCELED and no data.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

/**
 * A list to pick one entry from (result "selected_position"), or several with the OK button
 * (result "selected_positions").
 */
public class ListPickerDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ENTRIES = "entries";
    private static final String ARG_SUBTITLES = "subtitles";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_POSITION = "selected_position";
    private static final String ARG_MULTIPLE = "multiple_choice";

    private ListPickerDialogAdapter mAdapter;

    /**
     * Arguments for a list with nothing chosen yet.
     */
    public static Bundle createBundle(String title, String[] entries) {
        // -1 preselects nothing and false gives single choice.
        return createBundle(title, entries, -1, false);
    }

    /**
     * Arguments for a list with the given position chosen (-1 none); with multipleChoice several
     * entries can be chosen.
     */
    public static Bundle createBundle(String title, String[] entries, int selectedPosition, boolean multipleChoice) {
        // Null subtitles and colours make the adapter hide those views.
        Bundle args = createBundle(title, entries, null, null, selectedPosition);
        args.putBoolean(ARG_MULTIPLE, multipleChoice);
        return args;
    }

    /**
     * Arguments for a list with a second line (or null) and a colour box (or null) per entry.
     */
    public static Bundle createBundle(String title, String[] entries, String[] subtitles, int[] colors, int selectedPosition) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ENTRIES, entries);
        args.putStringArray(ARG_SUBTITLES, subtitles);
        args.putIntArray(ARG_COLORS, colors);
        // The adapter preselects only a position of 0 or more.
        args.putInt(ARG_POSITION, selectedPosition);
        return args;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A bundle made by the five-argument overload lacks this key and reads as false, so single
        // choice.
        boolean multiple = args.getBoolean(ARG_MULTIPLE);
        // Icons and descriptions are null and titles stay on one line.
        mAdapter = new ListPickerDialogAdapter(requireActivity(), args.getStringArray(ARG_ENTRIES), args.getStringArray(ARG_SUBTITLES),
                args.getIntArray(ARG_COLORS), null, null, true, multiple, args.getInt(ARG_POSITION));
        ListView list = new ListView(requireContext());
        list.setId(R.id.list_picker_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // In single choice this replaces any earlier choice, so the tapped row is checked
            // before the dialog ends.
            mAdapter.selectPosition(position);
            if (!multiple) {
                // Tapping the third entry returns 2.
                finish(Activity.RESULT_OK, new Intent().putExtra("selected_position", position));
            }
        });
        // Only multiple choice needs OK, because single choice ends on the tap.
        if (multiple) {
            // The positions come from a TreeSet in ascending order: toggling 4 and then 1 returns
            // [1, 4].
            setPositiveButton(R.string.ok, v -> finish(Activity.RESULT_OK,
                    new Intent().putExtra("selected_positions", mAdapter.getSelectedPositions())));
        }
        return list;
    }

    /**
     * Every result path goes through this, so the fragment must be hosted in a DialogActivity.
     */
    private void finish(int resultCode, Intent data) {
        ((DialogActivity) requireActivity()).finish(resultCode, data);
    }

    @Override
    public String getTitle(Resources res) {
        return requireArguments().getString(ARG_TITLE);
    }

    @Override
    public void callFinish() {
        // Cancel sends null data, so the caller gets no selection extras.
        finish(Activity.RESULT_CANCELED, null);
    }
}
