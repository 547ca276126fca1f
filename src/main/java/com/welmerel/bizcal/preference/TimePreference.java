/*
 * Stores a time of day as minutes since midnight in an int preference and shows it as a 24-hour or
 * 12-hour summary, following the device setting. Clicking opens a time picker, but only when the
 * host is the widget configuration or settings activity. The picker's hours and minutes come back
 * through setTimeValue, which folds them into minutes and calls setValue to persist the value and
 * refresh the summary.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

import java.util.Locale;

public class TimePreference extends BasePreference {

    /**
     * Kept for the 24-hour check and for the am/pm strings used while formatting.
     */
    private Context mContext;
    private int mValue = 0;

    public TimePreference(Context context) {
        super(context);
        mContext = context;
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setValue(int minutes) {
        if (!callChangeListener(minutes)) {
            return;
        }

        mValue = minutes;
        persistInt(minutes);
        notifyChanged();

        // Only the display wraps at one day: 1500 is stored as is but shown as 60, that is 01:00.
        int time = mValue%(24*60);

        if(DateFormat.is24HourFormat(mContext)) {
            setSummary(String.format(Locale.getDefault(), "%02d:%02d", time/60, time%60));
        }
        else {
            int hour = time/60;
            int minute = time%60;

            // The half of the day is chosen before the hour is reduced mod 12, so 780 minutes
            // (13:00) becomes "pm".
            String text = mContext.getString((hour >= 12) ? R.string.pm : R.string.am).toLowerCase();

            // Maps hours 0 and 12 to 12, so 0 shows as "12 am" and 750 shows as "12:30 pm".
            hour = hour  % 12;
            if(hour == 0) {
                hour = 12;
            }

            // Whole hours leave out the minutes, so 780 shows as "1 pm" rather than "1:00 pm".
            if(minute != 0) {
                text = String.format(Locale.getDefault(), "%d:%02d ", hour, minute) + text;
            }
            else {
                text = String.valueOf(hour) + " " + text;
            }

            setSummary(text);
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        Context context = getContext();
        BaseActivity host = null;
        // Other hosts get no dialog, and the click does nothing further.
        if (context instanceof WidgetConfigureActivity) {
            host = (WidgetConfigureActivity) context;
        } else if (context instanceof SettingsActivity) {
            host = (SettingsActivity) context;
        }

        if (host != null) {
            // The picker opens on the current wrapped hour and minute.
            int time = mValue % (24 * 60);
            TimePickerDialogFragment.showDialog(host, null, null, (data, isCancel) -> {
                if (!isCancel) {
                    setTimeValue(data);
                }
            }, getTitle().toString(), time / 60, time % 60, false, false);
        }
    }

    public void setTimeValue(Bundle data) {
        // Without a bundle, the current wrapped time is used, so it is persisted again.
        int time = mValue % (24 * 60);
        int hours = time / 60;
        int minutes = time % 60;

        if (data != null) {
            hours = data.getInt("extra.content.time.picker.hours");
            minutes = data.getInt("extra.content.time.picker.minutes");
        }
        // For example, 7 hours and 45 minutes gives 465.
        setValue((hours * 60) + minutes);
    }

    public int getValue() {
        return mValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
