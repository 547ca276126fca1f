package com.welmerel.bizcal.util;

import android.content.Context;

import com.welmerel.bizcal.reminder.alerts.AlertWorker;

import java.util.Calendar;

/**
 * Birthday reminders.
 */
public abstract class BirthdayUtil {

    private static final int REQUEST_CODE_UPDATE_BIRTHDAYS = 123700;

    /**
     * Sets the alarm that refreshes birthday reminders at the next local midnight.
     */
    public static void setUpdateBirthdaysAlarm(Context context) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        AlertWorker.scheduleAlarm(midnight.getTimeInMillis(), AlertWorker.ACTION_UPDATE_BIRTHDAYS, REQUEST_CODE_UPDATE_BIRTHDAYS, context);
    }
}
