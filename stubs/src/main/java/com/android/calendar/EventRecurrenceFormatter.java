// Stand-in for AOSP com.android.calendar.EventRecurrenceFormatter (served by no registry), in the
// 5-argument form the watch calls: an EventRecurrence as a short English sentence.
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.android.calendarcommon2.EventRecurrence;
import com.android.calendarcommon2.RecurrenceSet;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Describes a recurrence, e.g. "Every 2 weeks on Mon, Wed; until Jan 5, 2027". */
public class EventRecurrenceFormatter {

    private static final String[] ORDINALS = {"last", "", "first", "second", "third", "fourth", "fifth"};

    /**
     * The repeat sentence for recurrence; with includeEndString its UNTIL (shown as a date in tz) or
     * COUNT is added. Returns null for a frequency below daily.
     */
    public static String getRepeatString(Context context, Resources r, EventRecurrence recurrence,
            boolean includeEndString, String tz) {
        // Context and Resources go unused in this stub, which writes fixed English words, while
        // the AOSP formatter builds the sentence from localized resource strings.
        int interval = Math.max(recurrence.interval, 1);
        String[] units = {"day", "week", "month", "year"};
        String[] plain = {"Daily", "Weekly", "Monthly", "Yearly"};
        if (recurrence.freq < EventRecurrence.DAILY) {
            return null;
        }
        int unit = recurrence.freq - EventRecurrence.DAILY;
        StringBuilder text = new StringBuilder(interval == 1 ? plain[unit] : "Every " + interval + " " + units[unit] + "s");
        String[] dayNames = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        List<String> days = new ArrayList<>();
        for (int i = 0; i < recurrence.bydayCount; i++) {
            int num = recurrence.bydayNum[i];
            String ordinal = num == -1 ? ORDINALS[0] : num > 0 && num < 6 ? ORDINALS[num + 1] : "";
            days.add(ordinal.isEmpty() ? dayNames[recurrence.byday[i]] : "the " + ordinal + " " + dayNames[recurrence.byday[i]]);
        }
        if (!days.isEmpty()) {
            text.append(" on ").append(String.join(", ", days));
        } else if (recurrence.bymonthdayCount > 0) {
            List<String> monthDays = new ArrayList<>();
            for (int i = 0; i < recurrence.bymonthdayCount; i++) {
                monthDays.add(recurrence.bymonthday[i] == -1 ? "the last day" : "day " + recurrence.bymonthday[i]);
            }
            text.append(" on ").append(String.join(", ", monthDays));
        }
        if (includeEndString) {
            if (recurrence.until != null) {
                long until = RecurrenceSet.parseDates(recurrence.until, tz).get(0);
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                format.setTimeZone(recurrence.until.length() == 8 || tz == null
                        ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(tz));
                text.append("; until ").append(format.format(new java.util.Date(until)));
            } else if (recurrence.count > 0) {
                text.append("; for ").append(recurrence.count).append(recurrence.count == 1 ? " time" : " times");
            }
        }
        return text.toString();
    }
}
