/*
 * Adapts a list of agenda items to a sticky-header list: row 0 and the last row are load rows, the
 * items fill the rows between, and each item's start day is its header id, so consecutive items of
 * one day share a header. The events list is held as given and replaced by setEvents; a null list
 * yields no rows and an empty one a single empty-message row. Selection lives in mSelectedIds and
 * mActionMode together: itemSelected starts the action mode on the first toggle, and the mode's
 * destroy callback clears both. Changes to events, today or the selection call
 * notifyDataSetChanged so rows and headers are redrawn.
 */
package com.welmerel.bizcal.ui.content;

import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.ColoredBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The agenda list: a row to load earlier days, the items under sticky day headers (or the empty
 * message, id -4), and a row to load later days. Tapping an item's colour box selects it; a
 * selection runs in an action mode.
 */
public class AgendaAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The two non-item types share the load-row layout but are kept apart so the empty row can get
     * its own id and text.
     */
    private static final int TYPE_LOAD = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;

    protected final BaseActivity mActivity;
    protected final StickyListHeadersListView mListView;
    protected final boolean mUsedForTasks;
    protected final boolean mRightToLeftLayout;
    /** Where the colour box sits (0: at the row's start), its size (0: standard) and the headers' padding. */
    protected int mColorBoxLayout;
    protected int mColorBoxSize;
    protected int mHeaderPadding;
    protected int mBadgeSizeInPixels;
    /** Whether emoticons in titles are drawn as pictures, and before the title. */
    protected boolean mDrawEmoticonsInAgenda;
    protected boolean mDrawEmoticonsInAgendaBeforeTitle;
    protected int mColorDisabled;
    protected int mColorDefault;

    /**
     * Null while loading: getCount then returns 0, so not even the load rows are shown.
     */
    private List<BaseItem> mEvents;
    private String mEmptyMessage = "";
    /**
     * Julian day of today, compared with each item's start day to put the today label in front of
     * that header.
     */
    private int mToday;
    /**
     * Ids of the selected items; non-null exactly while a selection runs, set by startActionMode
     * and cleared by the action mode's destroy callback.
     */
    private ArrayList<String> mSelectedIds;
    private ActionMode mActionMode;

    /**
     * An agenda for the activity (mainActivity is null outside MainActivity); given events are
     * shown at once.
     */
    public AgendaAdapter(BaseActivity activity, MainActivity mainActivity, StickyListHeadersListView listView, boolean usedForTasks,
                         boolean usedForWidget, boolean showEmptyDays, boolean usedForInvites, List<BaseItem> events, HashMap lookupDays) {
        mActivity = activity;
        mListView = listView;
        mUsedForTasks = usedForTasks;
        mRightToLeftLayout = activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // mColorBoxLayout and mColorBoxSize are still 0 at this point, so header padding and badge
        // size are computed for a standard-size box at the row's start.
        mHeaderPadding = ColoredBox.getHeaderPadding(activity, mColorBoxLayout, mColorBoxSize);
        mBadgeSizeInPixels = ColoredBox.getBoxSizeInPixels(activity, mColorBoxSize);
        mColorDisabled = ContextCompat.getColor(activity, R.color.agenda_item_text_disabled);
        mColorDefault = ContextCompat.getColor(activity, R.color.agenda_item_text_primary);
        mEvents = events;
        // Sets mToday before any header is drawn; its notifyDataSetChanged also covers the events
        // just assigned.
        updateToday();
    }

    public void setEmptyMessage(String emptyMessage) {
        mEmptyMessage = emptyMessage;
    }

    /**
     * Shows the items (null: still loading, no rows) of the days minDay..maxDay.
     */
    public void setEvents(List events, int key, boolean animate, int minDay, int maxDay) {
        mEvents = events;
        notifyDataSetChanged();
    }

    public List<BaseItem> getEvents() {
        return mEvents;
    }

    public void updateToday() {
        mToday = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One row per item, or one empty row if there are none, plus the load-earlier row at
        // position 0 and the load-later row at the end: 3 items give 5 rows, an empty list gives
        // 3.
        return mEvents == null ? 0 : Math.max(mEvents.size(), 1) + 2;
    }

    @Override
    public BaseItem getItem(int position) {
        // Items sit at positions 1..size, shifted by one for the load-earlier row; load and empty
        // rows return null, which getItemViewType and getHeaderId rely on.
        return mEvents != null && position >= 1 && position <= mEvents.size() ? mEvents.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        // The empty row gets the fixed id -4 so it can be told apart; every other row uses its
        // position.
        return getItemViewType(position) == TYPE_EMPTY ? -4 : position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) != null) {
            return TYPE_ITEM;
        }
        // With an empty list position 1 is the empty row and position 2 loads later days; position
        // 0 and the last position are load rows in every case.
        return position == 1 && mEvents != null && mEvents.isEmpty() ? TYPE_EMPTY : TYPE_LOAD;
    }

    @Override
    public long getHeaderId(int position) {
        BaseItem item = getItem(position);
        // Non-item rows return -1, and getHeaderView hides the header text for them.
        return item == null ? -1 : item.getStartDay();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View header = convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(R.layout.agenda_header, parent, false);
        TextView text = header.findViewById(R.id.agenda_header_text);
        BaseItem item = getItem(position);
        if (item == null) {
            text.setText(null);
            text.setVisibility(View.GONE);
        } else {
            int[] date = SharedDateTimeUtil.julianToGregorian(item.getStartDay());
            Calendar cal = Calendar.getInstance();
            // julianToGregorian gives a 1-based month while Calendar wants a 0-based one; the
            // current time of day stays, which the date-only format ignores.
            cal.set(date[0], date[1] - 1, date[2]);
            String day = DateUtils.formatDateTime(mActivity, cal.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
            // On today's day the header reads the today label, a comma and the date.
            text.setText(item.getStartDay() == mToday ? mActivity.getString(R.string.agenda_today) + ", " + day : day);
            text.setVisibility(View.VISIBLE);
            // Only the start padding changes, lining the header up with the colour box; the other
            // sides keep the layout's padding.
            text.setPaddingRelative(mHeaderPadding, text.getPaddingTop(), text.getPaddingEnd(), text.getPaddingBottom());
        }
        return header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type != TYPE_ITEM) {
            // A recycled view here is always that TextView, because the list recycles views per
            // view type and both non-item types use this layout.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(mActivity).inflate(R.layout.agenda_load_row, parent, false));
            view.setText(type == TYPE_EMPTY ? mEmptyMessage
                    : mActivity.getString(position == 0 ? R.string.agenda_load_earlier : R.string.agenda_load_later));
            return view;
        }
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.invites_item, parent, false);
            // The holder is stored as the tag so a recycled row skips the view lookups.
            view.setTag(new ViewHolderInvites(view));
        }
        final ViewHolderInvites holder = (ViewHolderInvites) view.getTag();
        final BaseItem item = getItem(position);
        holder.nameText.setText(item.getTitle());
        holder.nameText.setTextColor(mColorDefault);
        // All-day items are shown as dates in UTC, timed items as a time range in the local zone.
        int flags = item.isAllDay() ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC : DateUtils.FORMAT_SHOW_TIME;
        String time = DateUtils.formatDateRange(mActivity, item.getBegin(), item.getEnd(), flags);
        holder.infoText.setText(item.getCollectionName() == null ? time : time + " · " + item.getCollectionName());
        holder.infoText.setTextColor(mColorDefault);
        holder.timeBox.setColor(item.getColor());
        // Outside a selection mSelectedIds is null, so every box shows unchecked.
        holder.timeBox.setChecked(mSelectedIds != null && mSelectedIds.contains(item.getId()));
        // Set on every bind so a recycled row calls back with the item it shows now.
        holder.timeBox.setOnClickListener(v -> timeBoxClicked(item, holder.timeBox));
        return view;
    }

    /**
     * The colour box selects or deselects the item.
     */
    protected void timeBoxClicked(BaseItem item, ColoredBox view) {
        itemSelected(item.getId());
    }

    /**
     * Selects or deselects the item; the first selection starts the action mode, the last
     * deselection ends it.
     */
    public void itemSelected(String id) {
        if (mSelectedIds == null) {
            // The first toggle starts the action mode with an empty selection, which the next
            // lines fill with this id.
            startActionMode(new ArrayList<>());
        }
        // remove returns false when the id was not selected, so one call toggles: a selected id is
        // dropped, any other is added.
        if (!mSelectedIds.remove(id)) {
            mSelectedIds.add(id);
        }
        if (mSelectedIds.isEmpty()) {
            // Finishing runs onDestroyActionMode, which clears mSelectedIds and mActionMode.
            mActionMode.finish();
        } else {
            // The title is the count of selected items, for example "2".
            mActionMode.setTitle(String.valueOf(mSelectedIds.size()));
        }
        // Redraws the rows so their boxes show the new checked state.
        notifyDataSetChanged();
    }

    /**
     * Starts the selection with the given items.
     */
    public void startActionMode(ArrayList<String> ids) {
        // A copy, so later toggles leave the caller's list as it was.
        mSelectedIds = new ArrayList<>(ids);
        mActionMode = mActivity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false: the menu is left unchanged when the mode is prepared again.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, by the last deselection, escape or the mode's own
                // close, so the selection is cleared with it.
                mActionMode = null;
                mSelectedIds = null;
                notifyDataSetChanged();
            }
        });
        // startSupportActionMode can return null; the title is then not set.
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(mSelectedIds.size()));
        }
    }

    /** The selected items' ids, null without a selection. */
    public ArrayList<String> getSelectedIds() {
        return mSelectedIds;
    }

    public boolean isActionModeActive() {
        return mActionMode != null;
    }

    /**
     * Scrolls to the first item that begins between minDate and maxDate.
     */
    public void markDateRange(long minDate, long maxDate, boolean animate) {
        for (int i = 0; mEvents != null && i < mEvents.size(); i++) {
            if (mEvents.get(i).getBegin() >= minDate && mEvents.get(i).getBegin() <= maxDate) {
                // The +1 skips the load-earlier row: a match at index 2 is selected as position 3.
                // Both bounds are inclusive, the first match in list order wins, and no match
                // leaves the scroll as it was.
                mListView.setSelection(i + 1);
                return;
            }
        }
    }

    /**
     * Escape ends a selection.
     */
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        // Returns true only when escape closed a running selection, telling the caller the key was
        // used.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }
}
