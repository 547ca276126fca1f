/*
 * Shows a TimePicker in a dialog, reports the picked hour and minute to an optional listener, then
 * closes. The constructor loads the time_picker_dialog layout and sets the 24-hour mode, hour and
 * minute. It then registers the dialog itself as the picker's listener, so onTimeSet is where the
 * result leaves. Hour, minute and 24-hour mode are saved to and restored from the instance-state
 * Bundle under matching keys.
 */
package com.zennorix.wear.datetimepicker.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.zennorix.wear.datetimepicker.R;
import com.zennorix.wear.datetimepicker.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialog extends Dialog implements TimePicker.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mTimeSetListener;
    private final TimePicker mTimePicker;

    public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                            boolean is24HourView) {
        // Passes theme 0 and a null Calendar, so the hour and minute arguments are used as given.
        this(context, 0, callBack, null, hourOfDay, minute, is24HourView);
    }

    private TimePickerDialog(Context context, int theme, OnTimeSetListener listener,
                             Calendar calendar, int hour, int minute, boolean is24HourView) {
        super(context, theme);
        // When a Calendar is supplied, its HOUR_OF_DAY and MINUTE replace the hour and minute
        // arguments.
        if (calendar != null) {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        mTimeSetListener = listener;
        setContentView(R.layout.time_picker_dialog);
        mTimePicker = (TimePicker) findViewById(R.id.container);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setHour(hour);
        mTimePicker.setMinute(minute);
        // Registered after the initial hour and minute are set, so those setter calls happen
        // before this dialog is listening.
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mTimeSetListener != null) {
            // The callback's own arguments are ignored; the values are read back from mTimePicker,
            // which is also passed as the view.
            mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute());
        }
        dismiss();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", mTimePicker.getHour());
        state.putInt("minute", mTimePicker.getMinute());
        state.putBoolean("is24hour", mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys must match those in onSaveInstanceState; a missing key reads as 0, or as false for
        // the mode.
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        // The mode is restored before the hour, the same order the constructor uses.
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
        mTimePicker.setHour(hour);
        mTimePicker.setMinute(minute);
    }
}
