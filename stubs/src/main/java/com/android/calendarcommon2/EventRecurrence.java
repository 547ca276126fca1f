// Stand-in for AOSP com.android.calendarcommon2.EventRecurrence (served by no registry): an RRULE
// read into fields. Parsing is ical4j's Recur.
package com.android.calendarcommon2;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;

import java.text.ParseException;
import java.util.List;

/** The parts of one RRULE: frequency, interval, end (until or count) and the BYDAY/BYMONTHDAY lists. */
public class EventRecurrence {

    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    /** Weekdays as java.util.Calendar numbers: SUNDAY 1 ... SATURDAY 7. */
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** 1 (SECONDLY), 2 (MINUTELY), 3 (HOURLY), DAILY .. YEARLY: ical4j's Frequency order, from 1. */
    public int freq;
    /** The UNTIL value as written in the rule, or null. */
    public String until;
    public int count;
    public int interval;
    /** BYDAY as java.util.Calendar weekday numbers, with their ordinals in bydayNum (0 = every). */
    public int[] byday = new int[0];
    public int[] bydayNum = new int[0];
    public int bydayCount;
    public int[] bymonthday = new int[0];
    public int bymonthdayCount;

    /** Error for a rule that cannot be read. */
    public static class InvalidFormatException extends RuntimeException {
        InvalidFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Reads rule (with or without the "RRULE:" prefix) into the fields; throws InvalidFormatException. */
    public void parse(String rule) {
        Recur recur;
        try {
            recur = new Recur(rule.trim().replaceFirst("^RRULE:", ""));
        } catch (ParseException | RuntimeException e) {
            throw new InvalidFormatException("Bad recurrence rule: " + rule, e);
        }
        freq = recur.getFrequency().ordinal() + 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("UNTIL=([0-9TZ]+)").matcher(rule);
        until = m.find() ? m.group(1) : null;
        count = Math.max(recur.getCount(), 0);
        interval = Math.max(recur.getInterval(), 0);
        List<WeekDay> days = recur.getDayList();
        bydayCount = days.size();
        byday = new int[bydayCount];
        bydayNum = new int[bydayCount];
        for (int i = 0; i < bydayCount; i++) {
            byday[i] = WeekDay.getCalendarDay(days.get(i));
            bydayNum[i] = days.get(i).getOffset();
        }
        bymonthdayCount = recur.getMonthDayList().size();
        bymonthday = recur.getMonthDayList().stream().mapToInt(Integer::intValue).toArray();
    }

    /** The rule in RRULE syntax, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE". */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("FREQ=").append(Recur.Frequency.values()[freq - 1]);
        if (until != null) {
            s.append(";UNTIL=").append(until);
        } else if (count > 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            s.append(";INTERVAL=").append(interval);
        }
        for (int i = 0; i < bydayCount; i++) {
            s.append(i == 0 ? ";BYDAY=" : ",").append(bydayNum[i] != 0 ? String.valueOf(bydayNum[i]) : "")
                    .append(DAYS[byday[i] - 1]);
        }
        for (int i = 0; i < bymonthdayCount; i++) {
            s.append(i == 0 ? ";BYMONTHDAY=" : ",").append(bymonthday[i]);
        }
        return s.toString();
    }
}
