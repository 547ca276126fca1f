package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the import and export screens: a headline over a list of items to choose.
 */
public abstract class BaseImportExportFragment extends Fragment {

    protected Activity mActivity;

    /**
     * What the item list shows: the positions chosen at start, the titles, their colours, whether
     * several may be chosen and whether the colours are shown.
     */
    public static class ListViewData {
        public final int[] mSelectedPositions;
        public final String[] mTitles;
        public final int[] mColors;
        public final boolean mMultipleChoice;
        public final boolean mShowColors;

        public ListViewData(int[] selectedPositions, String[] titles, int[] colors, boolean multipleChoice, boolean showColors) {
            mSelectedPositions = selectedPositions;
            mTitles = titles;
            mColors = colors;
            mMultipleChoice = multipleChoice;
            mShowColors = showColors;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = requireActivity();
    }

    /** Returns the string resource of the headline. */
    public abstract int getHeadline();

    /** Returns the items to choose from, or null when they cannot be read. */
    public abstract ListViewData getListViewData();
}
