package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welmerel.bizcal.pro.R;

import java.util.TreeSet;

/**
 * A list of titles (with optional subtitles, colours and icons) to choose one or several from.
 */
public class ListPickerDialogAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final String[] mTitles;
    private final String[] mSubtitles;
    private final int[] mColors;
    private final boolean mMultipleChoice;
    private final TreeSet<Integer> mSelected = new TreeSet<>();

    /**
     * @param subtitles         a second line per title, or null
     * @param colors            a colour box per title, or null
     * @param iconResIds        an icon per title, or null
     * @param descriptions      content descriptions per title, or null
     * @param singleLine        keeps each title on one line
     * @param multipleChoice    several titles may be chosen
     * @param selectedPosition  the position chosen at start, or -1
     */
    public ListPickerDialogAdapter(Activity activity, String[] titles, String[] subtitles, int[] colors, int[] iconResIds,
                                   String[] descriptions, boolean singleLine, boolean multipleChoice, int selectedPosition) {
        mActivity = activity;
        mTitles = titles;
        mSubtitles = subtitles;
        mColors = colors;
        mMultipleChoice = multipleChoice;
        if (selectedPosition >= 0) {
            mSelected.add(selectedPosition);
        }
    }

    /**
     * Chooses the given positions; with clear, only those.
     */
    public void setSelectedPositions(int[] positions, boolean clear) {
        if (clear) {
            mSelected.clear();
        }
        for (int position : positions) {
            mSelected.add(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles the position in a multiple choice list; chooses it alone otherwise.
     */
    public void selectPosition(int position) {
        if (!mMultipleChoice) {
            mSelected.clear();
            mSelected.add(position);
        } else if (!mSelected.remove(position)) {
            mSelected.add(position);
        }
        notifyDataSetChanged();
    }

    /** Returns the chosen positions in ascending order. */
    public int[] getSelectedPositions() {
        int[] positions = new int[mSelected.size()];
        int i = 0;
        for (int position : mSelected) {
            positions[i++] = position;
        }
        return positions;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.list_picker_item, parent, false);
        ((TextView) view.findViewById(R.id.list_picker_item_title)).setText(mTitles[position]);
        TextView subtitle = view.findViewById(R.id.list_picker_item_subtitle);
        subtitle.setVisibility(mSubtitles != null ? View.VISIBLE : View.GONE);
        if (mSubtitles != null) {
            subtitle.setText(mSubtitles[position]);
        }
        View color = view.findViewById(R.id.list_picker_item_color);
        color.setVisibility(mColors != null ? View.VISIBLE : View.GONE);
        if (mColors != null) {
            color.setBackgroundColor(mColors[position]);
        }
        ((CheckBox) view.findViewById(R.id.list_picker_item_check)).setChecked(mSelected.contains(position));
        return view;
    }
}
