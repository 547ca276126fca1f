// Stand-in for AOSP com.android.calendarcommon2.RecurrenceSet (served by no registry): an event's
// RRULE, RDATE, EXRULE and EXDATE as stored in CalendarContract.Events.
package com.android.calendarcommon2;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** The rules and dates of one recurring event; each rule and date list may be null. */
public class RecurrenceSet {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

    final String[] mRrules;
    final String mRdate;
    final String[] mExrules;
    final String mExdate;

    /** Keeps the event's rules (several rules are separated by newlines) and date lists. */
    public RecurrenceSet(String rrule, String rdate, String exrule, String exdate) {
        mRrules = split(rrule);
        mRdate = rdate;
        mExrules = split(exrule);
        mExdate = exdate;
    }

    private static String[] split(String rules) {
        return rules == null || rules.trim().isEmpty() ? new String[0] : rules.trim().split("\\s*\\n\\s*");
    }

    /**
     * Reads an RDATE/EXDATE value ("[TZID;]date[,date...]", lines joined by newlines) as millis:
     * values ending in Z are UTC, date-only values are midnight UTC, others local in the TZID or tz.
     */
    public static List<Long> parseDates(String dates, String tz) {
        List<Long> result = new ArrayList<>();
        if (dates == null) {
            return result;
        }
        for (String line : dates.trim().split("\\s*\\n\\s*")) {
            String zone = tz;
            int semicolon = line.indexOf(';');
            if (semicolon >= 0) {
                zone = line.substring(0, semicolon);
                line = line.substring(semicolon + 1);
            }
            for (String value : line.split(",")) {
                value = value.trim();
                if (value.isEmpty()) {
                    continue;
                }
                if (value.length() == 8) {
                    result.add(LocalDate.parse(value, DATE).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
                } else {
                    boolean utc = value.endsWith("Z");
                    LocalDateTime time = LocalDateTime.parse(utc ? value.substring(0, value.length() - 1) : value, DATE_TIME);
                    ZoneId zoneId = utc || zone == null ? ZoneOffset.UTC : ZoneId.of(zone);
                    result.add(time.atZone(zoneId).toInstant().toEpochMilli());
                }
            }
        }
        return result;
    }
}
