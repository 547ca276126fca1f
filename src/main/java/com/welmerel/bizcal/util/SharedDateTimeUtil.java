package com.welmerel.bizcal.util;

import android.text.format.Time;

import java.util.Calendar;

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
     * The {year, month (1-12), day} of a Julian day.
     */
    @SuppressWarnings("deprecation")
    public static int[] julianToGregorian(int julianDay) {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.setJulianDay(julianDay);
        return new int[]{time.year, time.month + 1, time.monthDay};
    }
}
