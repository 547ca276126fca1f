/*
 * Backs a RecyclerView list of watch items: row 0 is always a nav-icon row, followed either by one
 * loading or no-events row, or by the day headers and event/task rows of mItems, with a "synced
 * until" footer at the end. Adapter positions map to mItems indexes by subtracting one for the nav
 * row. Clicks on rows, headers and nav icons go to the ItemClickListener, and task checkbox
 * toggles go to the TaskCheckedListener, so setClickListener must be called before the user can
 * tap. The disconnected flag hides the add and voice icons, shows a not-connected icon and blocks
 * task toggles. One Calendar is shared by header and footer binding.
 */
package com.welmerel.bizcal.watch.ui.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelDateTimeUtil;
import com.welmerel.bizcal.watch.util.WatchUtil;
import com.welmerel.bizcal.watch.view.WatchTaskCheckbox;
import com.welmerel.languageparsing.LanguageParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WatchItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; they must
     * stay distinct.
     */
    private static final int ITEM = 1;
    private static final int HEADER = 0;
    private static final int NAV_ICONS = 2;
    private static final int SYNCED_UNTIL = 3;
    private static final int LOADING = 4;

    private final Activity mActivity;
    /**
     * Null means not loaded yet, which shows a loading row with a spinner; an empty list shows a
     * no-events row and the footer instead.
     */
    private ArrayList<WatchBaseItem> mItems;
    private ItemClickListener mItemClickListener;
    private TaskCheckedListener mTaskCheckedListener;

    /**
     * Scratch calendar that header and footer binding change; each bind sets its time zone itself
     * because the previous bind may have left it at UTC.
     */
    private final Calendar mCalendar;
    private final TimeZone mTimeZone;
    /**
     * Year and today's Julian day are taken once at construction and never refreshed.
     */
    private final int mCurrentYear;
    private final int mJulianToday;

    private final int mBackgroundColor;

    private final Drawable mAddDrawable;
    private final Drawable mNotConnectedDrawable;

    private final ForegroundColorSpan mSecondaryTextColorSpan;

    /**
     * Julian day shown in the footer, supplied together with the items.
     */
    private int mSyncedUntilJulianDay;

    private boolean mIsDeviceDisconnected = false;

    public WatchItemListAdapter(Activity activity) {
        mActivity = activity;

        mCalendar = Calendar.getInstance();
        mTimeZone = mCalendar.getTimeZone();
        mCurrentYear = mCalendar.get(Calendar.YEAR);
        mJulianToday = SharedDateTimeUtil.getJulianDay(mCalendar);

        mSecondaryTextColorSpan = new ForegroundColorSpan(0xFF979797);

        mBackgroundColor = activity.getColor(R.color.card_view_color);

        // Both icons are tinted once with the header text colour and reused for every bind.
        Drawable addDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_add_24dp);
        WatchUtil.colorizeDrawable(addDrawable, ContextCompat.getColor(activity, R.color.text_color_header));
        mAddDrawable = addDrawable;

        Drawable notConnectedDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_cloud_off_24dp);
        WatchUtil.colorizeDrawable(notConnectedDrawable, ContextCompat.getColor(activity, R.color.text_color_header));
        mNotConnectedDrawable = notConnectedDrawable;
    }

    /**
     * Only replaces the list reference and the footer day; it does not notify, so the caller must
     * trigger a refresh.
     */
    public void setItems(ArrayList<WatchBaseItem> items, int julianDay) {
        mItems = items;
        mSyncedUntilJulianDay = julianDay;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == ITEM) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_row_item, parent, false);

            vh = new ItemViewHolder(v);
        } else if (viewType == HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_header, parent, false);

            vh = new HeaderViewHolder(v);
        } else if (viewType == NAV_ICONS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nav_icons, parent, false);

            vh = new NavIconsViewHolder(v);
        } else if (viewType == SYNCED_UNTIL) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_footer, parent, false);

            vh = new SyncedUntilViewHolder(v);
        } else if (viewType == LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_loading, parent, false);

            vh = new LoadingViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType);
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof ItemViewHolder) {
            // Position 0 is the nav row, so list index is position − 1, e.g. position 3 reads
            // mItems[2].
            int itemPosition = position - 1;

            ItemViewHolder holder = (ItemViewHolder) viewHolder;

            WatchBaseItem currentItem = mItems.get(itemPosition);

            holder.titleText.setText(currentItem.getTitle());

            SpannableStringBuilder timeText = new SpannableStringBuilder();

            if (currentItem.isAllDay()) {
                // A multi-day all-day item shows its range from the original first day to its end,
                // formatted in UTC; a single-day one shows only the all-day label.
                if (currentItem.getMultiDayOriginalStartDay() != currentItem.getEndDay()) {
                    timeText.append(SharedDateTimeUtil.formatDateRange(mActivity, currentItem.getMultiDayOriginalBegin(), currentItem.getEnd(), 0, "UTC", false));
                } else {
                    timeText.append(mActivity.getString(R.string.all_day));
                }
            } else {
                timeText.append(WatchModelDateTimeUtil.getListItemTimes(mActivity, currentItem, true, mCurrentYear, false, true, mSecondaryTextColorSpan));
            }

            // An empty time string hides the time view rather than leaving a blank line.
            if (timeText.length() > 0) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(timeText);
            } else {
                holder.timeText.setVisibility(View.GONE);
            }

            // The item's colour is adjusted to stay readable on the card background colour.
            int color = SharedColorUtil.getReadableColorOnColorizedDay(mBackgroundColor, currentItem.getColor(), 3.0f, false);

            holder.titleText.setTextColor(color);

            // The tag holds the mItems index, not the adapter position.
            holder.titleText.setTag(itemPosition);

            // Holders are recycled, so the checkbox must be hidden explicitly for non-task items.
            holder.taskCheckbox.setVisibility(currentItem instanceof WatchTask ? View.VISIBLE : View.GONE);

            if (currentItem instanceof WatchTask) {
                holder.taskCheckbox.setChecked(((WatchTask) currentItem).getStatus());
                holder.taskCheckbox.setPriority(((WatchTask) currentItem).getPriority());
                // The listener captures this bind's item; rebinding a recycled holder replaces it.
                holder.taskCheckbox.setOnClickListener(view -> {
                    // When connected, the task's status is flipped in the model first and the
                    // changed task is then passed on. When disconnected, the checkbox is reset to
                    // the stored status to undo the visual toggle, and a toast is shown.
                    if (!mIsDeviceDisconnected) {
                        ((WatchTask) currentItem).setStatus(!((WatchTask) currentItem).getStatus());
                        mTaskCheckedListener.onTaskChecked(currentItem);
                    } else {
                        holder.taskCheckbox.setChecked(((WatchTask) currentItem).getStatus());
                        Toast.makeText(mActivity, R.string.connection_lost, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            // The header's own entry is mItems[position − 1], but the date comes from the entry
            // after it, mItems[position]; e.g. a header at position 1 reads mItems[1].
            int nextItemOfCurrent = position - 1;
            int nextItemOfHeader = nextItemOfCurrent + 1;

            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

            WatchBaseItem currentItem = mItems.get(nextItemOfHeader);

            mCalendar.setTimeInMillis(currentItem.getBegin());
            // All-day begins are read in UTC and timed ones in the zone captured at construction,
            // so the Julian day below matches the item's day.
            mCalendar.setTimeZone(currentItem.isAllDay() ? TimeZone.getTimeZone("UTC") : mTimeZone);

            int julianDay = SharedDateTimeUtil.getJulianDay(mCalendar);
            boolean showFullYear = julianDay != mJulianToday;
            String currentText = SharedDateTimeUtil.formatMonthDay(mActivity, false, mCalendar, mCurrentYear, showFullYear, 0);

            // Today's header gets a "Today, " prefix, hides the add icon and stores its time in
            // the icon's tag; other days show the add icon unless disconnected.
            boolean isToday = julianDay == mJulianToday;
            if (isToday) {
                currentText = mActivity.getString(R.string.today) + ", " + currentText;
                holder.addIcon.setVisibility(View.GONE);
                holder.addIcon.setTag(mCalendar.getTimeInMillis());
            } else {
                holder.addIcon.setVisibility(mIsDeviceDisconnected ? View.GONE : View.VISIBLE);
                holder.addIcon.setImageDrawable(mAddDrawable);
            }

            holder.headerText.setText(currentText);
        } else if (viewHolder instanceof NavIconsViewHolder) {
            NavIconsViewHolder holder = (NavIconsViewHolder) viewHolder;


            // The mic shows only when the language is supported, voice input is available and the
            // device is connected.
            boolean showMicIcon = LanguageParser.isSupportedVoiceInputLanguage() && LanguageParser.isVoiceInputAvailable(mActivity) && !mIsDeviceDisconnected;
            if (showMicIcon) {
                holder.layoutIconVoiceInput.setTag("voice_input");
                // Nav clicks always report position 0; the receiver tells them apart by the
                // "voice_input" and "month_view" tags.
                holder.layoutIconVoiceInput.setOnClickListener(view -> mItemClickListener.onClick(view, 0));
                holder.layoutIconVoiceInput.setVisibility(View.VISIBLE);
            } else {
                holder.layoutIconVoiceInput.setVisibility(View.GONE);
            }

            // The not-connected icon is shown only while disconnected.
            holder.layoutIconNotConnected.setVisibility(mIsDeviceDisconnected ? View.VISIBLE : View.GONE);
            if (mIsDeviceDisconnected) {
                holder.imageNotConnected.setImageDrawable(mNotConnectedDrawable);
            }

            holder.layoutIconMonthView.setTag("month_view");
            holder.layoutIconMonthView.setOnClickListener(view -> mItemClickListener.onClick(view, 0));
        } else if (viewHolder instanceof SyncedUntilViewHolder) {
            SyncedUntilViewHolder holder = (SyncedUntilViewHolder) viewHolder;

            // The Julian day becomes {year, month, day} with a 1-based month, hence month − 1 for
            // Calendar. The zone is reset first because header binding may have left it at UTC.
            int[] date = SharedDateTimeUtil.julianToGregorian(mSyncedUntilJulianDay);
            mCalendar.setTimeZone(mTimeZone);
            mCalendar.set(date[0], date[1] - 1, date[2], 0, 0, 0);


            // The same start and end give a single abbreviated date.
            String syncedUntil = SharedDateTimeUtil.formatDateRange(mActivity, mCalendar.getTimeInMillis(), mCalendar.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL, TimeZone.getDefault().getID(), false);
            holder.syncedUntilText.setText(String.format(mActivity.getString(R.string.synced_until), syncedUntil));
        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
            // Null list: loading text with spinner; empty list: no-events text without spinner.
            holder.loadingText.setText(mItems == null ? R.string.loading_events : R.string.no_events_found);
            holder.progressBar.setVisibility(mItems == null ? View.VISIBLE : View.GONE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts: null gives 2 (nav, loading); empty gives 3 (nav, no-events, footer); n items
        // give n + 2, e.g. 5 items give 7.
        if (mItems != null) {
            if (mItems.size() == 0) {
                return 3;
            } else {
                return 2 + mItems.size();
            }
        } else {
            return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a null list, count is 2, so only position 1 reaches the loading case. With an empty
        // list, position 2 becomes the footer since 2 − 1 ≥ 0. With 5 items, position 6 gives 5 ≥
        // 5 and so is the footer; positions 1–5 are header or item depending on isHeaderEvent.
        if (position == 0) {
            return NAV_ICONS;
        } else if (mItems == null || (mItems.size() == 0 && position == 1)) {
            return LOADING;
        } else if (position - 1 >= mItems.size()) {
            return SYNCED_UNTIL;
        } else {
            WatchBaseItem currentItem = mItems.get(position - 1);
            return currentItem.isHeaderEvent() ? HEADER : ITEM;
        }
    }

    public void setClickListener(ItemClickListener itemClickListener, TaskCheckedListener taskCheckedListener) {
        mItemClickListener = itemClickListener;
        mTaskCheckedListener = taskCheckedListener;
    }

    /**
     * Rebinds every row, but only on a real change, since nav, header and task rows all read the
     * flag.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setIsDeviceDisconnected(boolean disconnected) {
        if (disconnected != mIsDeviceDisconnected) {
            mIsDeviceDisconnected = disconnected;
            notifyDataSetChanged();
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleText;
        private final TextView timeText;
        private final WatchTaskCheckbox taskCheckbox;

        public ItemViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.title_text);
            timeText = v.findViewById(R.id.time_text);
            taskCheckbox = v.findViewById(R.id.task_checkbox);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The receiver gets the adapter position, one more than the mItems index.
            mItemClickListener.onClick(view, getBindingAdapterPosition());
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView headerText;
        private final ImageView addIcon;

        public HeaderViewHolder(View v) {
            super(v);
            headerText = v.findViewById(R.id.header_text);
            addIcon = v.findViewById(R.id.header_add_item);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Headers report their adapter position the same way as item rows.
            mItemClickListener.onClick(view, getBindingAdapterPosition());
        }
    }

    public static class NavIconsViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout layoutIconVoiceInput;
        private final FrameLayout layoutIconMonthView;
        private final FrameLayout layoutIconNotConnected;
        private final ImageView imageNotConnected;

        public NavIconsViewHolder(View v) {
            super(v);
            layoutIconVoiceInput = v.findViewById(R.id.layout_icon_voice_input);
            layoutIconMonthView = v.findViewById(R.id.layout_icon_month);
            layoutIconNotConnected = v.findViewById(R.id.layout_icon_not_connected);
            imageNotConnected = v.findViewById(R.id.image_not_connected);
        }
    }

    public static class SyncedUntilViewHolder extends RecyclerView.ViewHolder {
        private final TextView syncedUntilText;

        public SyncedUntilViewHolder(View v) {
            super(v);
            // The footer layout's text view is reused for the synced-until text.
            syncedUntilText = v.findViewById(R.id.footer_text);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private final TextView loadingText;
        private final ProgressBar progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            loadingText = v.findViewById(R.id.loading_text);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * The position is the adapter position for rows and headers, and 0 for nav icons.
     */
    public interface ItemClickListener {
        void onClick(View view, int position);
    }

    public interface TaskCheckedListener {
        /**
         * Receives the task after its status has already been flipped.
         */
        void onTaskChecked(WatchBaseItem watchTask);
    }
}
