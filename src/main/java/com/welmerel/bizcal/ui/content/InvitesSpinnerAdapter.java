package com.welmerel.bizcal.ui.content;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;

import java.util.Calendar;

/**
 * The invites' filter spinner in the toolbar: closed it shows the title, the filter and the days
 * loaded; open, each filter with its count of future invites.
 */
public class InvitesSpinnerAdapter extends BaseAdapter {

    private final Context mContext;
    private final String mTitle;
    private final String[] mEntries;
    private int[] mCounts;
    private String mTimeRange = "";

    public InvitesSpinnerAdapter(Context context, String title, String[] entries) {
        mContext = context;
        mTitle = title;
        mEntries = entries;
    }

    private static long julianDayToMillis(int julianDay) {
        int[] date = SharedDateTimeUtil.julianToGregorian(julianDay);
        Calendar cal = Calendar.getInstance();
        cal.set(date[0], date[1] - 1, date[2]);
        return SharedDateTimeUtil.setToMidnight(cal).getTimeInMillis();
    }

    /** The days the list holds, shown under the title. */
    public void setTimeRange(int minDay, int maxDay) {
        mTimeRange = DateUtils.formatDateRange(mContext, julianDayToMillis(minDay), julianDayToMillis(maxDay) + 1,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * The counts per filter (0 all, 1 needs answer, 2 yes, 3 maybe, 4 no, 5 organised by me); when
     * the declined entry is hidden, the entries after it take the next counts.
     */
    public void setCountFutureInvites(int[] counts, boolean hideDeclinedEvents) {
        mCounts = new int[mEntries.length];
        for (int i = 0; i < mEntries.length; i++) {
            mCounts[i] = counts[hideDeclinedEvents && i >= 4 ? i + 1 : i];
        }
    }

    @Override
    public int getCount() {
        return mEntries.length;
    }

    @Override
    public String getItem(int position) {
        return mCounts == null ? mEntries[position] : mEntries[position] + " (" + mCounts[position] + ")";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_spinner_title, parent, false);
        ((TextView) view.findViewById(R.id.toolbar_spinner_title)).setText(mTitle);
        ((TextView) view.findViewById(R.id.toolbar_spinner_subtitle)).setText(mTimeRange.isEmpty()
                ? getItem(position) : getItem(position) + " · " + mTimeRange);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        view.setText(getItem(position));
        return view;
    }
}
