package com.welmerel.bizcal.watch.model.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.model.WatchBaseItem;

import java.util.Calendar;

/**
 * Times of the watch's items as text, and week starts.
 */
public abstract class WatchModelDateTimeUtil {

    /**
     * Moves the calendar to midnight of the first day of its week (weekStartDay on the
     * Calendar.DAY_OF_WEEK scale) and returns that time.
     */
    public static long getWeekStartTime(Calendar calendar, int weekStartDay) {
        SharedDateTimeUtil.setToMidnight(calendar);
        int difference = (calendar.get(Calendar.DAY_OF_WEEK) - weekStartDay + 7) % 7;
        calendar.add(Calendar.DAY_OF_YEAR, -difference);
        return calendar.getTimeInMillis();
    }

    /**
     * The item's begin time and, with withEnd, " – " and its end time ("09:00 – 10:30"). With
     * withDate the begin's date comes first. With secondaryEnd the end time gets the span (a
     * secondary colour), when one is given.
     */
    public static CharSequence getListItemTimes(Context context, WatchBaseItem item, boolean withEnd, int currentYear,
                                                boolean withDate, boolean secondaryEnd, ForegroundColorSpan span) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (withDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(item.getMultiDayOriginalBegin());
            builder.append(SharedDateTimeUtil.formatMonthDay(context, true, calendar, currentYear, false, 0)).append(", ");
        }
        builder.append(formatTime(context, item.getMultiDayOriginalBegin()));
        if (withEnd && item.getEnd() > item.getMultiDayOriginalBegin()) {
            builder.append(" – ");
            int start = builder.length();
            builder.append(formatTime(context, item.getEnd()));
            if (secondaryEnd && span != null) {
                builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * The same without a span.
     */
    public static CharSequence getListItemTimes(Context context, WatchBaseItem item, boolean withEnd, int currentYear,
                                                boolean withDate, boolean secondaryEnd) {
        return getListItemTimes(context, item, withEnd, currentYear, withDate, secondaryEnd, null);
    }

    /**
     * Begin and end of an item spanning days, each with its weekday and date ("Mon 5 May, 22:00 –
     * Tue 6 May, 02:00"). abbreviate shortens the names; a maxLength above 0 cuts the text there.
     * With withTimes false only the dates are shown.
     */
    public static CharSequence getTimeText(Context context, WatchBaseItem item, boolean abbreviate, boolean withTimes,
                                           int maxLength, boolean withWeekday) {
        int flags = DateUtils.FORMAT_SHOW_DATE | (withWeekday ? DateUtils.FORMAT_SHOW_WEEKDAY : 0)
                | (abbreviate ? DateUtils.FORMAT_ABBREV_ALL : DateUtils.FORMAT_ABBREV_MONTH);
        if (withTimes && !item.isAllDay()) flags |= DateUtils.FORMAT_SHOW_TIME;
        String text = DateUtils.formatDateTime(context, item.getMultiDayOriginalBegin(), flags) + " – "
                + DateUtils.formatDateTime(context, item.getEnd(), flags);
        return maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * Minutes as days, hours and minutes from the plurals ("1 hour 30 minutes"); abbreviate is kept
     * for the callers and not read.
     */
    public static String formatMinutes(Context context, int minutes, boolean abbreviate) {
        int days = minutes / 1440;
        int hours = (minutes % 1440) / 60;
        int rest = minutes % 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) text.append(context.getResources().getQuantityString(R.plurals.watch_days, days, days));
        if (hours > 0) text.append(text.length() > 0 ? " " : "").append(context.getResources().getQuantityString(R.plurals.watch_hours, hours, hours));
        if (rest > 0 || text.length() == 0) text.append(text.length() > 0 ? " " : "").append(context.getResources().getQuantityString(R.plurals.watch_minutes, rest, rest));
        return text.toString();
    }

    private static String formatTime(Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(millis);
    }
}
