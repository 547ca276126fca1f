package com.welmerel.bizcal.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.welmerel.bc2contract.TasksContract;

import com.welmerel.bizcal.reminder.alerts.AlertWorker;

import java.util.Calendar;

/**
 * Birthday reminders.
 */
public abstract class BirthdayUtil {

    private static final int REQUEST_CODE_UPDATE_BIRTHDAYS = 123700;

    /** The standard birthday reminder value for "no reminder". */
    private static final int NO_REMINDER = -11111;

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

    /**
     * Moves the birthday reminders that still have the old standard time to the new one; with "no
     * reminder" as the new time they are removed.
     */
    public static void setStandardReminder(Context context, int oldMinutes, int newMinutes) {
        if (oldMinutes == newMinutes || oldMinutes == NO_REMINDER) {
            return;
        }
        String where = TasksContract.BirthdayReminders.Columns.REMINDER_MINUTES.getName() + " = ?";
        String[] args = {String.valueOf(oldMinutes)};
        if (newMinutes == NO_REMINDER) {
            context.getContentResolver().delete(TasksContract.BirthdayReminders.CONTENT_URI, where, args);
        } else {
            ContentValues values = new ContentValues();
            values.put(TasksContract.BirthdayReminders.Columns.REMINDER_MINUTES.getName(), newMinutes);
            context.getContentResolver().update(TasksContract.BirthdayReminders.CONTENT_URI, values, where, args);
        }
    }

    /**
     * The reminder picked in NumberPickerDialogFragment with a time ("selected_number" days before,
     * at "hours":"minutes") as minutes before the start of the day.
     *
     * @throws IllegalArgumentException if the result lacks the days or the time
     */
    public static int getReminderMinutesFromNumberPicker(Intent data) {
        if (data == null || !data.hasExtra("selected_number") || !data.hasExtra("hours") || !data.hasExtra("minutes")) {
            throw new IllegalArgumentException("no days and time in the number picker's result");
        }
        return data.getIntExtra("selected_number", 0) * 24 * 60 - (data.getIntExtra("hours", 0) * 60 + data.getIntExtra("minutes", 0));
    }
}
