package com.welmerel.bizcal.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers shared by the app's parts.
 */
public abstract class SharedDateTimeUtil {

    /**
     * Sets the calendar to the start of its day and returns it.
     */
    public static Calendar setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The Julian day of the calendar's date in its own time zone.
     */
    @SuppressWarnings("deprecation")
    public static int getJulianDay(Calendar calendar) {
        long millis = calendar.getTimeInMillis();
        return Time.getJulianDay(millis, calendar.getTimeZone().getOffset(millis) / 1000);
    }

    /**
     * The Julian day of the time with the given offset from UTC (ms).
     */
    public static int getJulianDay(long millis, long gmtOffsetMillis) {
        return (int) Math.floorDiv(millis + gmtOffsetMillis, 86400000L) + 2440588;
    }

    /**
     * The date of a Julian day as {year, month (1-12), day}.
     */
    public static int[] julianToGregorian(int julianDay) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((julianDay - 2440588L) * 86400000L);
        return new int[]{utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * Whether both calendars show the same date.
     */
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The number of days of the month (0-11) in the year.
     */
    public static int getDaysInMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * DateUtils.formatDateRange in the time zone tz; abbreviate adds FORMAT_ABBREV_ALL.
     */
    public static String formatDateRange(Context context, long start, long end, int flags, String tz, boolean abbreviate) {
        Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
        int allFlags = flags | (abbreviate ? DateUtils.FORMAT_ABBREV_ALL : 0);
        return DateUtils.formatDateRange(context, formatter, start, end, allFlags, tz).toString();
    }

    /**
     * The same, not abbreviated.
     */
    public static String formatDateRange(Context context, long start, long end, int flags, String tz) {
        return formatDateRange(context, start, end, flags, tz, false);
    }

    /**
     * Weekday, month and day of the calendar in its zone ("Tue, May 5"); the year only with
     * showYear and when it is not currentYear; abbreviate shortens the names. flags are added.
     */
    public static String formatMonthDay(Context context, boolean abbreviate, Calendar calendar, int currentYear, boolean showYear, int flags) {
        int allFlags = flags | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY
                | (showYear && calendar.get(Calendar.YEAR) != currentYear ? DateUtils.FORMAT_SHOW_YEAR
                : DateUtils.FORMAT_NO_YEAR)
                | (abbreviate ? DateUtils.FORMAT_ABBREV_ALL : 0);
        long millis = calendar.getTimeInMillis();
        return formatDateRange(context, millis, millis, allFlags, calendar.getTimeZone().getID(), false);
    }
}
