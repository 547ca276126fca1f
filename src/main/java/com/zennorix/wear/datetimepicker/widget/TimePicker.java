/*
 * Always keeps the hour wheel at 0-23; the 12-hour view changes only the labels through a
 * formatter. setHour and getHour pass values through unchanged. The listener hears only the OK
 * button.
 */
package com.zennorix.wear.datetimepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Hour and minute wheels and an OK button that reports the time.
 */
public class TimePicker extends LinearLayout {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final NumberPicker mHour;
    private final NumberPicker mMinute;
    /**
     * The default leaves the hour wheel without a formatter, so it shows plain 0-23.
     */
    private boolean mIs24HourView = true;
    private OnTimeSetListener mListener;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout wheels = new LinearLayout(context);
        mHour = new NumberPicker(context);
        mHour.setMinValue(0);
        mHour.setMaxValue(23);
        mMinute = new NumberPicker(context);
        mMinute.setMinValue(0);
        mMinute.setMaxValue(59);
        wheels.addView(mHour);
        wheels.addView(mMinute);
        addView(wheels);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            // Reports the hour as 0-23 in either view.
            if (mListener != null) mListener.onTimeSet(this, getHour(), getMinute());
        });
        addView(ok);
    }

    /** 24-hour wheels, or 12-hour ones shown as 1-12 with the hour kept 0-23. */
    public void setIs24HourView(boolean is24HourView) {
        mIs24HourView = is24HourView;
        // The labels map 0 to "12 am", 12 to "12 pm" and 13 to "1 pm"; a null formatter restores
        // plain numbers.
        mHour.setFormatter(is24HourView ? null : value -> (value % 12 == 0 ? 12 : value % 12) + (value < 12 ? " am" : " pm"));
    }

    public boolean is24HourView() { return mIs24HourView; }
    public void setHour(int hour) { mHour.setValue(hour); }
    public void setMinute(int minute) { mMinute.setValue(minute); }
    public int getHour() { return mHour.getValue(); }
    public int getMinute() { return mMinute.getValue(); }

    /** The listener told on OK. */
    public void setOnTimeChangedListener(OnTimeSetListener listener) {
        mListener = listener;
    }
}
