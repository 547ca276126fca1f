package com.zennorix.wear.datetimepicker.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.zennorix.wear.datetimepicker.R;
import com.zennorix.wear.datetimepicker.widget.DatePicker;

import java.util.Calendar;

/**
 * A simple dialog containing a {@link DatePicker}.
 */
public class DatePickerDialog extends Dialog implements DatePicker.OnDateSetListener {

    public interface OnDateSetListener {

        /**
         * @param view The view associated with this listener.
         * @param year The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility
         *  with {@link Calendar}.
         * @param dayOfMonth The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker mDatePicker;
    private OnDateSetListener mDateSetListener;

    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     */
    public DatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                            int dayOfMonth) {
        // Theme 0 takes the context's default dialog theme. With calendar null, the year, month
        // and day given here are used.
        this(context, 0, callBack, null, year, monthOfYear, dayOfMonth);
    }

    private DatePickerDialog(Context context, int theme, OnDateSetListener listener,
                             Calendar calendar, int year, int monthOfYear, int dayOfMonth) {
        super(context, theme);

        // A non-null calendar overrides the separate arguments. Calendar.MONTH is 0-based, which
        // matches the 0-11 month the listener reports.
        if (calendar != null) {
            year = calendar.get(Calendar.YEAR);
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // The content view must be set before findViewById, or the container lookup returns null.
        setContentView(R.layout.date_picker_dialog);
        mDatePicker = (DatePicker) findViewById(R.id.container);
        // This dialog is passed as the picker's listener, so a date set in the picker reaches
        // onDateSet below.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
        mDateSetListener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (mDateSetListener != null) {
            mDateSetListener.onDateSet(mDatePicker, mDatePicker.getYear(),
                    mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        }
        dismiss();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // These keys must match the ones read in onRestoreInstanceState.
        state.putInt("year", mDatePicker.getYear());
        state.putInt("month", mDatePicker.getMonth());
        state.putInt("day", mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as 0.
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        // This dialog is passed as listener again, so the picker still reports here after a
        // restore.
        mDatePicker.init(year, month, day, this);
    }

}
