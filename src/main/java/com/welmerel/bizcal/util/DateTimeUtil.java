package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.welmerel.bizcal.R;

import java.util.Calendar;

/**
 * Texts for reminder times and durations.
 */
public abstract class DateTimeUtil {

    private static final int MINUTES_PER_DAY = 24 * 60;

    /**
     * A span of minutes as days, hours and minutes ("1 hour 30 minutes"), or abbreviated
     * ("1 h 30 min").
     */
    public static String formatMinutes(Context context, int minutes, boolean abbreviate) {
        Resources res = context.getResources();
        int days = minutes / MINUTES_PER_DAY;
        int hours = (minutes % MINUTES_PER_DAY) / 60;
        int rest = minutes % 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            text.append(abbreviate ? res.getString(R.string.duration_days_short, days) : res.getQuantityString(R.plurals.duration_days, days, days));
        }
        if (hours > 0) {
            text.append(text.length() > 0 ? " " : "")
                    .append(abbreviate ? res.getString(R.string.duration_hours_short, hours) : res.getQuantityString(R.plurals.duration_hours, hours, hours));
        }
        if (rest > 0 || text.length() == 0) {
            text.append(text.length() > 0 ? " " : "")
                    .append(abbreviate ? res.getString(R.string.duration_minutes_short, rest) : res.getQuantityString(R.plurals.duration_minutes, rest, rest));
        }
        return text.toString();
    }

    /**
     * A reminder of a birthday or all-day item, given in minutes before the start of its day
     * (negative: on the day): "On the day at 09:00" (-540), "1 day before at 09:00" (900).
     */
    public static String formatBirthdayAndAllDayReminderTime(Context context, int minutes) {
        return formatBirthdayAndAllDayReminderTime(context, minutes, false);
    }

    /**
     * Like {@link #formatBirthdayAndAllDayReminderTime(Context, int)}; abbreviated: "-1 d, 09:00".
     */
    public static String formatBirthdayAndAllDayReminderTime(Context context, int minutes, boolean abbreviate) {
        int daysBefore = minutes > 0 ? (minutes + MINUTES_PER_DAY - 1) / MINUTES_PER_DAY : 0;
        int timeOfDay = daysBefore * MINUTES_PER_DAY - minutes;
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, timeOfDay / 60);
        time.set(Calendar.MINUTE, timeOfDay % 60);
        String timeText = DateFormat.getTimeFormat(context).format(time.getTime());
        if (daysBefore == 0) {
            return abbreviate ? timeText : context.getString(R.string.reminder_on_the_day_at, timeText);
        }
        return abbreviate ? context.getString(R.string.reminder_days_before_at_short, daysBefore, timeText)
                : context.getResources().getQuantityString(R.plurals.reminder_days_before_at, daysBefore, daysBefore, timeText);
    }
}
