/*
 * Shows a scrollable month grid of week rows on a watch, with a grid start computed from today and
 * the configured week start day, and marks the current week. Scrolling updates the title and the
 * adapter's current month from the last day of the first visible row. Each resume registers this
 * activity with the shared event loader and asks it to load; published items are copied, sorted
 * and positioned before the adapter gets them. Tapping a day stores that day's start time in the
 * loader and brings the main screen to the front, while voice and item-creation results go to
 * helper code or the loader.
 */
package com.welmerel.bizcal.watch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.data.WatchEventLoader;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.misc.ItemReceivedListener;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.util.WatchModelDateTimeUtil;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.content.StartLinearSnapHelper;
import com.welmerel.bizcal.watch.ui.content.WatchMonthRowAdapter;
import com.welmerel.bizcal.watch.ui.content.WatchMonthRowScrollingLayoutCallback;
import com.welmerel.bizcal.watch.util.WatchUtil;
import com.welmerel.bizcal.watch.util.WatchVoiceInputUtil;
import com.welmerel.calendar.databinding.ActivityMonthBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("RestrictedApi")
public class WatchMonthActivity extends ComponentActivity implements WatchMonthRowAdapter.ItemClickListener, ItemReceivedListener {

    private WatchMonthRowAdapter mMonthRowAdapter;
    /**
     * Start of the first week row in the grid; row n begins n * 7 days after it.
     */
    private long mStartTimeOfFirstDay;
    /**
     * True from onCreate until the first resume that scrolls to the current week, so that jump
     * happens once per creation.
     */
    private boolean mJustCreated;
    private TextView mMonthTitle;
    private WearableRecyclerView mMonthRowRecyclerView;
    /**
     * Shared scratch calendar, reused by onCreate and the scroll listener to do date arithmetic.
     */
    private Calendar mCalendar;
    private ArrayList<WatchBaseItem> mEvents;
    private String mTimeZoneId;
    /**
     * Start of the week that contains today, used to highlight that row and to pick the initial
     * scroll position.
     */
    private long mStartTimeOfCurrentWeek;
    private int mWeekStartDay;
    private LinearLayout mWeekDaysLayout;
    private WatchEventLoader mEventLoader;
    /**
     * Last first-visible row seen by the scroll listener, so the title is only rebuilt when the
     * top row changes.
     */
    private int mFirstVisiblePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMonthBinding binding = ActivityMonthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mJustCreated = true;
        mWeekStartDay = WatchSettingsHelper.Time.getWeekStartDay(this);
        mCalendar = Calendar.getInstance();
        long currentTime = mCalendar.getTimeInMillis();
        mTimeZoneId = mCalendar.getTimeZone().getID();
        mStartTimeOfCurrentWeek = WatchModelDateTimeUtil.getWeekStartTime(mCalendar, mWeekStartDay);
        // Puts the calendar back to the current time so the grid start is worked out from today,
        // whatever the week start computation left in it.
        mCalendar.setTimeInMillis(currentTime);
        // With six rows the whole-week shifting inside getStartDayForMonth is skipped, so the grid
        // starts in the week before or on the 1st of this month.
        mStartTimeOfFirstDay = getStartDayForMonth(mCalendar, mWeekStartDay, 6);
        mMonthTitle = binding.monthTitle;
        mMonthTitle.setText(getMonthName(currentTime));
        mWeekDaysLayout = binding.monthHeaderWeekdays;
        addWeekdaysToHeaderLayout(this, getLayoutInflater());
        mMonthRowRecyclerView = binding.monthRowRecyclerView;
        // Rows scroll in a straight line rather than following the round bezel gesture.
        mMonthRowRecyclerView.setCircularScrollingGestureEnabled(false);
        WatchMonthRowScrollingLayoutCallback callback = new WatchMonthRowScrollingLayoutCallback();
        WearableLinearLayoutManager wearableLinearLayoutManager = new WearableLinearLayoutManager(this, callback);
        mMonthRowRecyclerView.setLayoutManager(wearableLinearLayoutManager);
        mMonthRowAdapter = new WatchMonthRowAdapter(mStartTimeOfFirstDay, mStartTimeOfCurrentWeek);
        mMonthRowRecyclerView.setAdapter(mMonthRowAdapter);
        mMonthRowAdapter.setClickListener(this);
        // Snaps so that a row lines up at the start edge after a fling.
        StartLinearSnapHelper helper = new StartLinearSnapHelper();
        helper.attachToRecyclerView(mMonthRowRecyclerView);
        mMonthRowRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItemPosition = wearableLinearLayoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItemPosition != mFirstVisiblePosition) {
                    mFirstVisiblePosition = firstVisibleItemPosition;
                    mCalendar.setTimeInMillis(mStartTimeOfFirstDay);
                    // Moves to the last day of the top visible row and takes its month as the
                    // shown month; for example, position 2 gives the grid start plus 20 days.
                    mCalendar.add(Calendar.DATE, mFirstVisiblePosition * 7 + 6);
                    mMonthRowAdapter.setCurrentMonth(mCalendar.get(Calendar.MONTH));
                    mMonthTitle.setText(getMonthName(mCalendar.getTimeInMillis()));
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Start and end are the same instant, and the flags keep month and year but drop the day of
     * month, so the result reads as a month title in the activity's time zone.
     */
    private String getMonthName(long startOfMonth) {
        return SharedDateTimeUtil.formatDateRange(this,
                startOfMonth,
                startOfMonth,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR,
                mTimeZoneId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEventLoader = WatchEventLoader.getInstance(getApplicationContext());
        mEventLoader.setItemsReceivedListener(this);
        // The loader calls publishItems on this activity, which forwards to init.
        mEventLoader.loadItems(false);
        if (mStartTimeOfCurrentWeek != mStartTimeOfFirstDay && mJustCreated) {
            mJustCreated = false;
            // Counts whole weeks from the grid start to the current week, rounding so an hour lost
            // or gained to daylight saving still gives an exact count; 14 days and one hour give
            // 2.
            int weeks = Math.round((mStartTimeOfCurrentWeek - mStartTimeOfFirstDay) / (float) DateUtils.DAY_IN_MILLIS / 7);
            mMonthRowRecyclerView.scrollToPosition(weeks);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void init(ArrayList<WatchBaseItem> events, boolean completeRefresh) {
        // Read before sortEvents replaces mEvents, so this tells whether a previous list existed.
        boolean hasEvents = mEvents != null && mEvents.size() > 0;
        sortEvents(events);
        boolean shouldUpdate = true;
        // On a partial refresh after a previous list, the adapter is refreshed only when the
        // latest-starting new item begins more than 30 days after today's Julian day; a complete
        // refresh or a first load always refreshes.
        if (!completeRefresh && hasEvents) {
            shouldUpdate = false;
            if (mEvents != null && mEvents.size() > 0) {
                WatchBaseItem baseItem = mEvents.get(mEvents.size() - 1);
                shouldUpdate = baseItem.getStartDay() > SharedDateTimeUtil.getJulianDay(Calendar.getInstance()) + 30;
            }
        }
        if (shouldUpdate) {
            mMonthRowAdapter.setItems(mEvents);
            mMonthRowAdapter.notifyDataSetChanged();
        }
    }

    // Moves the calendar back to the first day of the week row that starts the month grid and returns that time.
    public static long getStartDayForMonth(Calendar calendar, int weekStartDay, int rowCount) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int difference = calendar.get(Calendar.DAY_OF_WEEK) - weekStartDay;
        // A month that starts on the week start day still gets a full leading week when there are
        // six or more rows; for example, with Sunday as week start and the 1st on a Sunday,
        // difference 0 becomes 7.
        if (difference < 0 || difference == 0 && rowCount >= 6) {
            // A negative gap wraps round the week; with Monday as week start and the 1st on a
            // Sunday, -1 becomes 6 and the start is the Monday six days before.
            difference += 7;
        }
        calendar.add(Calendar.DAY_OF_YEAR, -difference);
        if (rowCount < 6) {
            // When the first `rowCount` rows end before `day`, the start moves forward in whole weeks
            // until day's row is the last one. For example, difference 3, rowCount 2 and day 20 give
            // +14, so the start is the 12th and the 20th sits in row 2.
            if (-difference + rowCount * 7 < day) {
                calendar.add(Calendar.DAY_OF_MONTH, 7 * (((day + difference - 1) - rowCount * 7) / 7 + 1));
            } else {
                Calendar current = Calendar.getInstance();
                SharedDateTimeUtil.setToMidnight(current);
                if (current.get(Calendar.MONTH) == month && current.get(Calendar.YEAR) == year) {
                    // Only for the current month: today's distance from the grid start, rounded to
                    // absorb DST hour shifts. If today falls past the `rowCount` rows, the start
                    // advances by whole weeks to reach it.
                    int diff = Math.round((current.getTimeInMillis() - calendar.getTimeInMillis()) / (float) DateUtils.DAY_IN_MILLIS);
                    if (diff >= rowCount * 7) {
                        calendar.add(Calendar.DAY_OF_MONTH, (((diff - (rowCount * 7)) / 7) + 1) * 7);
                    }
                }
            }
        }
        return calendar.getTimeInMillis();
    }

    private void addWeekdaysToHeaderLayout(Context context, LayoutInflater layoutInflater) {
        // Equal weights share the header width evenly among the seven labels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        TextView weekdayTextView;

        Calendar firstCalendarDay = Calendar.getInstance();
        // Moves to the configured first weekday so the labels follow the same column order as the
        // grid rows.
        firstCalendarDay.set(Calendar.DAY_OF_WEEK, mWeekStartDay);

        // Pattern "E" gives the short weekday name in the device locale.
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());

        int textColor = ContextCompat.getColor(context, R.color.month_header_weekdays);
        for (int i = 0; i < 7; i++) {
            weekdayTextView = (TextView) layoutInflater.inflate(R.layout.month_header_weekday, mWeekDaysLayout, false);
            weekdayTextView.setLayoutParams(layoutParams);
            weekdayTextView.setText(weekdayFormat.format(firstCalendarDay.getTime()));
            weekdayTextView.setTextColor(textColor);
            mWeekDaysLayout.addView(weekdayTextView);
            firstCalendarDay.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void sortEvents(@NonNull ArrayList<WatchBaseItem> events) {
        // Works on a fresh list, so the caller's list is not reordered by the sort.
        mEvents = new ArrayList<>();
        mEvents.addAll(events);
        mEvents.sort(WatchModelUtil.ITEM_COMPARATOR);
        computeEventPositions();
    }

    /**
     * Lays out positions for the sorted items in mEvents, so it has to run after the sort.
     */
    protected void computeEventPositions() {
        WatchUtil.computePositions(mEvents, 0L, false, true);
    }

    @Override
    public void onClick(View view, int adapterPosition, long dayStartTime) {
        // The loader carries the chosen day start to the main screen, so it must be set before
        // that activity starts.
        mEventLoader.setScrollToDayStartTime(dayStartTime);
        startActivity(getMainActivityIntent());
    }

    /**
     * Reorder-to-front brings an existing main screen forward instead of stacking a new copy.
     */
    protected Intent getMainActivityIntent() {
        Intent intent = new Intent(this, WatchMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3: voice input result, 5: created item
        if (requestCode == 3 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            WatchVoiceInputUtil.extractEventDataFromMatches(matches, mEventLoader.getCollections(), -1L, this);
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // The returned intent is passed to the loader as the new item's data.
            mEventLoader.insertItem(data);
        }
    }

    @Override
    public void publishItems(ArrayList<WatchBaseItem> items, boolean fromCache, boolean complete) {
        // Only the complete flag affects how the new items are applied.
        init(items, complete);
    }
}
