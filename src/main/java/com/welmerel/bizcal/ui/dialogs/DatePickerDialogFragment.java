/*
 * Shows a DatePicker starting on the day of the start_time argument and, on OK, returns that
 * instant moved to the picked day, so its time of day is kept. onCreate caches the DialogActivity
 * and sets the buttons; getContentView builds the picker with that activity as its context. Cancel
 * ends with RESULT_CANCELED and no data.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

import java.util.Calendar;

/**
 * Picks a date in a DialogActivity; returns it as "start_time" (the given time on the picked day).
 */
public class DatePickerDialogFragment extends BaseDialogFragment {

    private DatePicker mDatePicker;
    private DialogActivity mActivity;

    /**
     * The color tints the picker's header; title overrides the dialog title when not null.
     */
    public static Bundle createBundle(long startTime, int color, boolean showWeekNumbers, String title) {
        Bundle args = new Bundle();
        args.putLong("start_time", startTime);
        args.putInt("color", color);
        args.putBoolean("show_week_numbers", showWeekNumbers);
        args.putString("title", title);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because getContentView uses it as the picker's context and both buttons end through
        // it.
        mActivity = (DialogActivity) getActivity();
        setPositiveButton(R.string.ok, v -> {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(getArguments().getLong("start_time"));
            // Only year, month and day change; hour and minute come from start_time. DatePicker
            // months are 0-based like Calendar's, so they pass through unchanged.
            date.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            mActivity.finish(Activity.RESULT_OK, new Intent().putExtra("start_time", date.getTimeInMillis()));
        });
        setNegativeButton(R.string.cancel, v -> callFinish());
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(getArguments().getLong("start_time"));
        mDatePicker = new DatePicker(mActivity);
        // No change listener: the picked date is read only when OK is pressed.
        mDatePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        return mDatePicker;
    }

    @Override
    public String getTitle(Resources res) {
        String title = getArguments().getString("title");
        // A null title argument falls back to the standard select-date text.
        return title != null ? title : res.getString(R.string.select_date);
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }
}
