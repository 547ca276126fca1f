/*
 * Holds the month wheel at 1-12 and converts to and from the 0-11 month of the public methods in
 * updateDate and getMonth. fitDays keeps the day wheel's maximum equal to the chosen month's
 * length. The listener hears only the OK button, never a wheel turn.
 */
package com.zennorix.wear.datetimepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Day, month and year wheels and an OK button that reports the date (month 0-11).
 */
public class DatePicker extends LinearLayout {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final NumberPicker mDay;
    private final NumberPicker mMonth;
    private final NumberPicker mYear;
    private OnDateSetListener mListener;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout wheels = new LinearLayout(context);
        mDay = wheel(context, 1, 31);
        mMonth = wheel(context, 1, 12);
        mYear = wheel(context, 1900, 2100);
        wheels.addView(mDay);
        wheels.addView(mMonth);
        wheels.addView(mYear);
        addView(wheels);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (mListener != null) mListener.onDateSet(this, getYear(), getMonth(), getDayOfMonth());
        });
        addView(ok);
        // NumberPicker calls these listeners only for user scrolls, not for setValue, which is why
        // updateDate calls fitDays itself.
        mMonth.setOnValueChangedListener((picker, old, value) -> fitDays());
        mYear.setOnValueChangedListener((picker, old, value) -> fitDays());
    }

    private static NumberPicker wheel(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        return picker;
    }

    private void fitDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months are 0-based; clear() first leaves no time fields behind. February 2024
        // gives 29 days, February 2023 gives 28.
        calendar.set(mYear.getValue(), mMonth.getValue() - 1, 1);
        // Lowering the maximum below the shown day pulls the day down with it: 31 shown, then
        // April chosen, leaves 30.
        mDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** Shows the date (month 0-11) and reports to the listener on OK. */
    public void init(int year, int monthOfYear, int dayOfMonth, OnDateSetListener listener) {
        mListener = listener;
        updateDate(year, monthOfYear, dayOfMonth);
    }

    /** Turns the wheels to the date (month 0-11). */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mYear.setValue(year);
        mMonth.setValue(monthOfYear + 1);
        fitDays();
        // The day is set only after fitDays: going from February (maximum 28) to 31 March would
        // otherwise clamp the day to 28.
        mDay.setValue(dayOfMonth);
    }

    public int getYear() { return mYear.getValue(); }
    public int getMonth() { return mMonth.getValue() - 1; }
    public int getDayOfMonth() { return mDay.getValue(); }
}
