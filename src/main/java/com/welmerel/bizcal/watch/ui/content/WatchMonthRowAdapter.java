/*
 * Lays out a month view as a vertical list of week rows plus one spacer footer. The constructor
 * fixes the first row's start time and the row count, from that start to the end of the month two
 * after the current one. onBindViewHolder starts each row seven days per position after the first
 * and gives every row the same item list and current month. The shared mCalendar is reset before
 * each use, and row taps reach the listener with the tapped day.
 */
package com.welmerel.bizcal.watch.ui.content;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.view.WatchMonthRow;

import java.util.ArrayList;
import java.util.Calendar;

public class WatchMonthRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Calendar mCalendar = Calendar.getInstance();
    private int mCurrentMonth;
    private final long mStartTimeOfFirstDay;
    private final int mWeeks;
    private ArrayList<WatchBaseItem> mItems;
    private ItemClickListener mItemClickListener;

    public WatchMonthRowAdapter(long startOfFirstVisibleRow, long startOfFirstVisibleDay) {
        // The date six days after the first visible day decides the current month and the year
        // used below.
        mCalendar.setTimeInMillis(startOfFirstVisibleDay);
        mCalendar.add(Calendar.DATE, 6);
        int year = mCalendar.get(Calendar.YEAR);
        mCurrentMonth = mCalendar.get(Calendar.MONTH);

        mStartTimeOfFirstDay = startOfFirstVisibleRow;

        // determine rows in the month
        mCalendar.setTimeInMillis(startOfFirstVisibleRow);
        int startDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        int daysInFirstYear = mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        // Ends the range at the month two after the current one, so three months of rows are
        // created.
        int month = mCurrentMonth + 3 - 1;
        if (month > 11) {
            month -= 12;
            year++;
        }
        mCalendar.set(year, month, SharedDateTimeUtil.getDaysInMonth(month, year));
        // Day-of-year distance from the first row's start to that last day; when the range crosses
        // into the next year it comes out negative and the first year's length is added. Example:
        // start on day 330 of a 365-day year, end on day 59: 59 - 330 = -271, plus 365 gives 94.
        int numDays = mCalendar.get(Calendar.DAY_OF_YEAR) - startDay;
        if (numDays < 0) {
            numDays = daysInFirstYear + numDays;
        }
        // Adds one so the start day itself counts, then rounds up to whole weeks: 95 / 7 = 13.57,
        // so 14 rows.
        mWeeks = (int) Math.ceil((numDays + 1) / 7f);
    }

    public void setItems(ArrayList<WatchBaseItem> items) {
        mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_month_row, parent, false);
            return new MonthRowViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_footer, parent, false);
            return new SpaceViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MonthRowViewHolder) {
            WatchMonthRow monthRow = ((MonthRowViewHolder) holder).monthRow;

            // set time range for row
            mCalendar.setTimeInMillis(mStartTimeOfFirstDay);
            // Calendar.add moves by calendar days, so rows keep their time of day across
            // daylight-saving changes.
            if (position > 0) {
                mCalendar.add(Calendar.DATE, position * 7);
            }
            monthRow.setRowStartTime(mCalendar.getTimeInMillis(), mCurrentMonth);
            // set events
            monthRow.setItems(mItems);
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the spacer footer after the last week row.
        return mWeeks + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mWeeks) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setCurrentMonth(int currentMonth) {
        this.mCurrentMonth = currentMonth;
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onClick(View view, int position, long day);
    }

    public class MonthRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final WatchMonthRow monthRow;

        public MonthRowViewHolder(View itemView) {
            super(itemView);
            monthRow = itemView.findViewById(R.id.month_row);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener must be set before a row is tapped; the day comes from the row's own
            // record of where it was last touched.
            mItemClickListener.onClick(view, getBindingAdapterPosition(), monthRow.getLastClickedDay());
            monthRow.setJustClicked();
            view.invalidate();
        }
    }

    public static class SpaceViewHolder extends RecyclerView.ViewHolder {

        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }
}
