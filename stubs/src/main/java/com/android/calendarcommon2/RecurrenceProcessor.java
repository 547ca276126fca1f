// Stand-in for AOSP com.android.calendarcommon2.RecurrenceProcessor (served by no registry): expands
// a RecurrenceSet into instance start times. The RRULE/EXRULE expansion itself is ical4j's Recur.
package com.android.calendarcommon2;

import android.text.format.Time;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Expands recurrences in the time zone of their first instance, so DST keeps the wall-clock time. */
public class RecurrenceProcessor {

    /** How many instances an open-ended expansion (rangeEndMillis -1) yields at most. */
    private static final int MAX_OPEN_INSTANCES = 2000;
    private static final Pattern UNTIL = Pattern.compile("UNTIL=(\\d{8})(T(\\d{6})(Z?))?");
    private static final DateTimeFormatter WALL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    public RecurrenceProcessor() {
    }

    /**
     * Returns the sorted start times (millis) of the instances of recur that start in
     * [rangeStartMillis, rangeEndMillis); rangeEndMillis -1 means no end. dtstart is the first
     * instance and carries the time zone the rules are read in. Dates of RDATE are added, EXRULE
     * and EXDATE instances removed.
     */
    public long[] expand(Time dtstart, RecurrenceSet recur, long rangeStartMillis, long rangeEndMillis) {
        ZoneId zone = dtstart.allDay || dtstart.timezone == null ? ZoneOffset.UTC : ZoneId.of(dtstart.timezone);
        long start = dtstart.toMillis(false);
        long end = rangeEndMillis == -1 ? Long.MAX_VALUE : rangeEndMillis;
        TreeSet<Long> times = new TreeSet<>();
        if (recur.mRrules.length > 0) {
            times.add(start);
        }
        for (String rule : recur.mRrules) {
            times.addAll(expandRule(rule, zone, start, rangeStartMillis, end));
        }
        times.addAll(RecurrenceSet.parseDates(recur.mRdate, zone.getId()));
        for (String rule : recur.mExrules) {
            times.removeAll(expandRule(rule, zone, start, rangeStartMillis, end));
        }
        times.removeAll(RecurrenceSet.parseDates(recur.mExdate, zone.getId()));
        return times.subSet(rangeStartMillis, end).stream().mapToLong(Long::longValue).toArray();
    }

    /** One rule's instances in [rangeStart, rangeEnd), from ical4j on wall-clock times written as UTC. */
    private static TreeSet<Long> expandRule(String rule, ZoneId zone, long start, long rangeStart, long rangeEnd) {
        Recur recur;
        try {
            recur = new Recur(wallUntil(rule.replaceFirst("^RRULE:", ""), zone));
        } catch (ParseException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Bad recurrence rule: " + rule, e);
        }
        DateTime seed = wall(start, zone);
        DateTime periodStart = wall(Math.max(start, rangeStart), zone);
        boolean open = rangeEnd == Long.MAX_VALUE;
        DateTime periodEnd = open ? wall(start, zone) : wall(rangeEnd, zone);
        if (open) {
            periodEnd.setTime(periodEnd.getTime() + 1000L * 60 * 60 * 24 * 366 * 200);
        }
        DateList dates = recur.getDates(seed, periodStart, periodEnd, Value.DATE_TIME, open ? MAX_OPEN_INSTANCES : -1);
        TreeSet<Long> result = new TreeSet<>();
        for (Date date : dates) {
            LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneOffset.UTC);
            long time = local.atZone(zone).toInstant().toEpochMilli();
            if (time >= rangeStart && time < rangeEnd) {
                result.add(time);
            }
        }
        return result;
    }

    /** A UTC DateTime whose fields are the wall-clock fields of millis in zone. */
    private static DateTime wall(long millis, ZoneId zone) {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone);
        DateTime dateTime = new DateTime(true);
        dateTime.setTime(local.toInstant(ZoneOffset.UTC).toEpochMilli());
        return dateTime;
    }

    /** Moves a rule's UNTIL into the same wall-clock-as-UTC frame; a date-only UNTIL takes the whole day. */
    private static String wallUntil(String rule, ZoneId zone) {
        Matcher m = UNTIL.matcher(rule);
        if (!m.find()) {
            return rule;
        }
        String value;
        if (m.group(2) == null) {
            value = m.group(1) + "T235959Z";
        } else if (m.group(4).isEmpty()) {
            value = m.group(1) + "T" + m.group(3) + "Z";
        } else {
            LocalDateTime utc = LocalDateTime.parse(m.group(1) + m.group(3), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            value = WALL.format(utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime());
        }
        return rule.substring(0, m.start()) + "UNTIL=" + value + rule.substring(m.end());
    }
}
