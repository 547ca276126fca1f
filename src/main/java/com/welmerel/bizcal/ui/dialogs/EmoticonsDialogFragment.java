/*
 * Shows a tabbed picker of emoticon images and returns the chosen image name to the hosting
 * activity. onCreate builds one grid adapter per tab and loads recently used emoticons from the
 * history store. onCreateView then picks the opening tab: the history tab when there is history,
 * otherwise a tab matched from the current selection. Each grid cell starts a LoadEmoticonsTask on
 * the thread pool to fill its image and text. Tapping a cell ends the activity with RESULT_OK and
 * the image view's tag under "emoticon_str", or null for the first history cell; cancelling ends
 * it with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.ThemeUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class EmoticonsDialogFragment extends TabToolbarDialogFragment {

    private MultiRowListAdapter mEmoticonAdapterPageOne;
    private MultiRowListAdapter mEmoticonAdapterPageTwo;
    private MultiRowListAdapter mEmoticonAdapterPageThree;
    private MultiRowListAdapter mEmoticonAdapterPageFour;
    private MultiRowListAdapter mEmoticonAdapterPageFive;
    private MultiRowListAdapter mEmoticonAdapterPageSix;
    private MultiRowListAdapter mEmoticonAdapterPageSeven;
    private MultiRowListAdapter mEmoticonAdapterPageEight;
    /**
     * Handed to every LoadEmoticonsTask; each MultiRowListAdapter constructor replaces it, so the
     * instance in use is the one made by the last adapter built in onCreate.
     */
    public TypedValue mTypedValue;

    private File mEmoticonFolder;
    /**
     * Slot 0 is always null and stands for "no emoticon"; slots 1 and up hold the recent items in
     * cursor order.
     */
    public HistoryItem[] mHistoryItems;
    /**
     * True only when the default locale's language is "ja"; it adds 13 to the symbol count and
     * changes the offset passed to each load task.
     */
    public boolean mShowJapaneseEmoticons;
    /**
     * Taken from the arguments; it chooses the opening tab and is also passed to each load task.
     */
    private String mSelectedEmoticonStr;

    private HistoryManager mHistoryManager;


    /**
     * Uses the same "emoticon_str" key that finish() puts on the result intent.
     */
    public static Bundle createBundle(String selectedEmoticonStr) {
        Bundle args = new Bundle();
        args.putString("emoticon_str", selectedEmoticonStr);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only read by getCountPerCategory, and only when the load-from-storage setting is on.
        mEmoticonFolder = new File(mActivity.getFilesDir().getPath().concat("/Emoticons/"));

        mTypedValue = new TypedValue();
        mShowJapaneseEmoticons = Locale.getDefault().getLanguage().equals("ja");

        // Each adapter's number is both its tab position and its category, so the field names do
        // not follow tab order: PageThree serves tab 5 (sport) and PageSix serves tab 2 (work).
        // getTabContentView uses the same pairing.
        mEmoticonAdapterPageOne = new MultiRowListAdapter(0);
        mEmoticonAdapterPageTwo = new MultiRowListAdapter(1);
        mEmoticonAdapterPageThree = new MultiRowListAdapter(5);
        mEmoticonAdapterPageFour = new MultiRowListAdapter(3);
        mEmoticonAdapterPageFive = new MultiRowListAdapter(4);
        mEmoticonAdapterPageSix = new MultiRowListAdapter(2);
        mEmoticonAdapterPageSeven = new MultiRowListAdapter(6);
        mEmoticonAdapterPageEight = new MultiRowListAdapter(7);

        Bundle args = getArguments();
        if (args != null) {
            mSelectedEmoticonStr = args.getString("emoticon_str");
        }

        mHistoryManager = new HistoryManager(mActivity);
        // Must be filled here, before onCreateView, which reads its length to choose the opening
        // tab.
        mHistoryItems = getHistoryItems();
    }

    /**
     * Requests at most 8 rows from the history store. With 3 rows the result has length 4, with
     * slots 1 to 3 filled and slot 0 null; an empty cursor gives length 1.
     */
    private HistoryItem[] getHistoryItems() {
        int maxCount = 8;
        Cursor cursor = mHistoryManager.getItemsCursor(maxCount, 2);
        // Starts before the first row so that the first moveToNext lands on row 0.
        cursor.moveToPosition(-1);

        // Index 0 stays empty for the "no emoticon" entry
        HistoryItem[] items = new HistoryItem[cursor.getCount() + 1];

        while (cursor.moveToNext()) {
            int pos = cursor.getPosition();
            HistoryItem item = new HistoryItem();
            item.fromCursor(cursor);
            items[pos + 1] = item;
        }
        cursor.close();

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Tab 1 (vehicles) is the fallback when there is no selection or no keyword matches.
        int currentPage = 1;
        if (mSelectedEmoticonStr != null) {
            // The first keyword found wins. For example, "emoticon_food_3" opens tab 4, and a
            // string holding both "sport" and "food" opens tab 5.
            if (mSelectedEmoticonStr.contains("sport")) {
                currentPage = 5;
            } else if (mSelectedEmoticonStr.contains("family")) {
                currentPage = 3;
            } else if (mSelectedEmoticonStr.contains("work")) {
                currentPage = 2;
            } else if (mSelectedEmoticonStr.contains("symbol")) {
                currentPage = 7;
            } else if (mSelectedEmoticonStr.contains("smiley")) {
                currentPage = 6;
            } else if (mSelectedEmoticonStr.contains("food")) {
                currentPage = 4;
            }
        }
        // Any history (length above 1) opens the history tab, regardless of the current selection.
        if (mHistoryItems.length > 1) {
            setPage(0);
        } else {
            setPage(currentPage);
        }

        // A theme value of 0 keeps the tab bar's default colour.
        if (Settings.Themecolor.getTheme(mActivity) != 0) {
            mSlidingTabLayout.setBackgroundColor(ThemeUtil.getActionbarColor(mActivity, Settings.Themecolor.getTheme(mActivity)));
        }

        return rootView;
    }

    @Override
    protected View getTabContentView(LayoutInflater inflater, ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.dialog_emoticons, container, false);

        GridView gridView = (GridView) view.findViewById(R.id.dialog_grid_emoticons);
        if (position == 0) {
            gridView.setAdapter(mEmoticonAdapterPageOne);
            // With no history, page 0 holds only the "no emoticon" cell, so a single column is
            // used.
            if (mHistoryItems.length == 1) {
                gridView.setNumColumns(1);
            }
        } else if (position == 1) {
            gridView.setAdapter(mEmoticonAdapterPageTwo);
        } else if (position == 5) {
            gridView.setAdapter(mEmoticonAdapterPageThree);
        } else if (position == 3) {
            gridView.setAdapter(mEmoticonAdapterPageFour);
        } else if (position == 4) {
            gridView.setAdapter(mEmoticonAdapterPageFive);
        } else if (position == 2) {
            gridView.setAdapter(mEmoticonAdapterPageSix);
        } else if (position == 6) {
            gridView.setAdapter(mEmoticonAdapterPageSeven);
        } else if (position == 7) {
            gridView.setAdapter(mEmoticonAdapterPageEight);
        }

        // The view is added to the container here as well as returned.
        container.addView(view);

        return view;
    }

    @Override
    protected int[] getTabDrawableResIds() {
        // The icon order matches tab positions 0 to 7: history, vehicle, work, family, food,
        // sport, smiley, symbol.
        return new int[]{R.drawable.ic_history_24dp, R.drawable.ic_drive_eta_24dp, R.drawable.ic_work_24dp,
                R.drawable.ic_beach_access_24dp, R.drawable.ic_restaurant_24dp,  R.drawable.ic_directions_bike_24dp,
                R.drawable.ic_sentiment_satisfied_24dp, R.drawable.ic_translate_24dp};
    }

    @Override
    protected String[] getTabTitles() {
        return null;
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * One adapter per tab; mPage selects the category counted in getCount and tells the load task
     * what to draw.
     */
    private class MultiRowListAdapter extends BaseAdapter {

        final private int mPage;

        private MultiRowListAdapter(int page) {
            mPage = page;
            mTypedValue = new TypedValue();
        }

        @Override
        public int getCount() {
            switch (mPage) {
                case 0:
                    // The history count includes the null slot 0, so the history tab always shows
                    // at least one cell.
                    return mHistoryItems != null ? mHistoryItems.length : 0;
                case 1:
                    return getCountPerCategory("emoticon_vehicle_");
                case 2:
                    return getCountPerCategory("emoticon_work_");
                case 3:
                    return getCountPerCategory("emoticon_family_");
                case 4:
                    return getCountPerCategory("emoticon_food_");
                case 5:
                    return getCountPerCategory("emoticon_sport_");
                case 6:
                    return getCountPerCategory("emoticon_smiley_");
                case 7:
                    return getCountPerCategory("emoticon_symbol_");
                default:
                    return 1;
            }
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row;
            final ViewHolder holder;

            // Rows are recycled; the holder stored as the row tag saves repeated view lookups.
            if (convertView == null) {
                row = LayoutInflater.from(mActivity).inflate(R.layout.emoticon_dialog_row, parent, false);
                // Clicks are handled on the image view, not on the row.
                row.setOnTouchListener(null);
                row.setOnClickListener(null);

                holder = new ViewHolder();
                holder.emoticonIv = (ImageView) row.findViewById(R.id.emoticon_dialog_iv);
                holder.emoticonTv = (TextView) row.findViewById(R.id.emoticon_dialog_tv);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            // A new task starts on every bind, recycled rows included. The last argument is 0 when
            // Japanese emoticons are shown and 13 otherwise, the same number getCountPerCategory
            // subtracts from the symbol count.
            AsyncTask<Void, Void, Void> task = new LoadEmoticonsTask(mActivity, EmoticonsDialogFragment.this, holder.emoticonIv,
                    holder.emoticonTv, mTypedValue, mPage, position, mSelectedEmoticonStr, mHistoryItems, mShowJapaneseEmoticons,
                    mShowJapaneseEmoticons ? 0 : 13);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The listener is set again on each bind, so it captures this bind's position and
            // page.
            holder.emoticonIv.setOnClickListener(v -> {
                String imageName = null;
                // Cell 0 of the history tab is the "no emoticon" entry, so it finishes with null
                // instead of an image name.
                if (!(position == 0 && mPage == 0)) {
                    imageName = (String) holder.emoticonIv.getTag();
                }
                finish(imageName);
            });

            return row;
        }

        /**
         * In storage mode this counts the files whose names contain the prefix. Otherwise it
         * returns fixed counts. For example, non-Japanese symbols give 144 minus 13, which is 131,
         * matching the fixed value.
         */
        private int getCountPerCategory(String prefix) {
            if (SettingsHelper.Setup.getEmoticonsLoadFromStorage(mActivity)) {
                FileFilter fileFilter = new FileFilter(prefix);
                File[] filesInEmoticonFolder = mEmoticonFolder.listFiles(fileFilter);
                // A folder that is missing or unreadable yields null from listFiles, which is
                // counted as 0.
                int count = filesInEmoticonFolder != null ? filesInEmoticonFolder.length : 0;
                // The first 13 symbols are only shown for Japanese
                if (prefix.equals("emoticon_symbol_") && !mShowJapaneseEmoticons) {
                    count -= 13;
                }
                return count;
            } else {
                switch (prefix) {
                    case "emoticon_vehicle_":
                        return 89;
                    case "emoticon_work_":
                        return 77;
                    case "emoticon_family_":
                        return 65;
                    case "emoticon_food_":
                        return 71;
                    case "emoticon_sport_":
                        return 48;
                    case "emoticon_smiley_":
                        return 157;
                    case "emoticon_symbol_":
                        return mShowJapaneseEmoticons ? 144 : 131;
                }
            }
            // Reached only when the prefix is not one of the switch cases.
            return mHistoryItems != null ? mHistoryItems.length : 0;
        }

        private class FileFilter implements FilenameFilter {

            private final String mCategory;

            private FileFilter(String category) {
                mCategory = category;
            }

            @Override
            public boolean accept(File folder, String filename) {
                // Matches the category anywhere in the name, not only at the start.
                return filename != null && filename.contains(mCategory);
            }
        }
    }

    /**
     * Returns RESULT_OK even when imageName is null, so the caller receives "no emoticon" as a
     * valid choice.
     */
    private void finish(String imageName) {
        Intent intent = new Intent();
        intent.putExtra("emoticon_str", imageName);
        mActivity.finish(Activity.RESULT_OK, intent);
    }

    private static class ViewHolder {
        private ImageView emoticonIv;
        private TextView emoticonTv;
    }
}
