package com.welmerel.bizcal.util;

import android.os.Build;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.EventAttendee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Device checks used when events are shown.
 */
public abstract class EventUtil {

    /** The calendar colours of the Google Calendar API's palette. */
    public static final int[] GOOGLE_CALENDAR_COLORS = {0xFFAC725E, 0xFFD06B64, 0xFFF83A22, 0xFFFA573C, 0xFFFF7537, 0xFFFFAD46,
            0xFF42D692, 0xFF16A765, 0xFF7BD148, 0xFFB3DC6C, 0xFFFBE983, 0xFFFAD165, 0xFF92E1C0, 0xFF9FE1E7, 0xFF9FC6E7,
            0xFF4986E7, 0xFF9A9CFF, 0xFFB99AFF, 0xFFC2C2C2, 0xFFCABDBF, 0xFFCCA6AC, 0xFFF691B2, 0xFFCD74E6, 0xFFA47AE2};

    /** By start day; on one day all-day items first, then by begin and title. */
    private static final Comparator<BaseItem> EVENT_ORDER = (a, b) -> {
        if (a.getStartDay() != b.getStartDay()) {
            return Integer.compare(a.getStartDay(), b.getStartDay());
        }
        if (a.drawAsAllDay() != b.drawAsAllDay()) {
            return a.drawAsAllDay() ? -1 : 1;
        }
        if (a.getBegin() != b.getBegin()) {
            return Long.compare(a.getBegin(), b.getBegin());
        }
        return String.valueOf(a.getTitle()).compareTo(String.valueOf(b.getTitle()));
    };

    /**
     * True on Huawei and Honor devices, which run EMUI and refresh widgets through their own worker.
     */
    public static boolean deviceHasEmuiRom() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether an item's reminders are a time of day relative to its day (minutes before the day's
     * start) rather than minutes before its start: so for all-day items.
     */
    public static boolean useAllDayReminders(boolean allDay) {
        return allDay;
    }

    /**
     * Sorts events by their event id (numerically), occurrences of one event by begin.
     */
    public static void sortEventsByItemId(List<? extends BaseItem> events) {
        Collections.sort(events, (a, b) -> {
            int byId = Long.compare(Long.parseLong(a.getItemId()), Long.parseLong(b.getItemId()));
            return byId != 0 ? byId : Long.compare(a.getBegin(), b.getBegin());
        });
    }

    /**
     * Sorts attendees: the organizer first, then by shown name (the e-mail where there is no name).
     */
    public static void sortAttendees(List<EventAttendee> attendees) {
        Collections.sort(attendees, (a, b) -> {
            boolean aOrganizer = a.getRelationship() == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
            boolean bOrganizer = b.getRelationship() == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
            if (aOrganizer != bOrganizer) {
                return aOrganizer ? -1 : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(shownName(a), shownName(b));
        });
    }

    private static String shownName(EventAttendee attendee) {
        String name = attendee.getName() == null || attendee.getName().isEmpty() ? attendee.getEmail() : attendee.getName();
        return name == null ? "" : name;
    }

    /**
     * Sorts items for the views: by start day, all-day items first, then by begin and title.
     */
    public static void sortEvents(List events) {
        Collections.sort((List<BaseItem>) events, EVENT_ORDER);
    }

    /**
     * Gives each timed item a column among the items it overlaps, and to each group of overlapping
     * items the number of columns it needs. An item counts at least minDuration ms long. All-day
     * items get column 0 of 1 unless placeAllDay; sortFirst sorts the list for the views first.
     */
    public static void computePositions(List items, long minDuration, boolean placeAllDay, boolean sortFirst) {
        List<BaseItem> list = (List<BaseItem>) items;
        if (sortFirst) {
            sortEvents(list);
        }
        ArrayList<BaseItem> group = new ArrayList<>();
        ArrayList<Long> columnEnds = new ArrayList<>();
        long groupEnd = Long.MIN_VALUE;
        for (BaseItem item : list) {
            if (item.drawAsAllDay() && !placeAllDay) {
                item.setColumn(0);
                item.setMaxColumns(1);
                continue;
            }
            long end = Math.max(item.getEnd(), item.getBegin() + minDuration);
            if (item.getBegin() >= groupEnd) {
                closeGroup(group, columnEnds.size());
                columnEnds.clear();
            }
            int column = 0;
            while (column < columnEnds.size() && columnEnds.get(column) > item.getBegin()) {
                column++;
            }
            if (column == columnEnds.size()) {
                columnEnds.add(end);
            } else {
                columnEnds.set(column, end);
            }
            item.setColumn(column);
            group.add(item);
            groupEnd = Math.max(groupEnd, end);
        }
        closeGroup(group, columnEnds.size());
    }

    private static void closeGroup(List<BaseItem> group, int columns) {
        for (BaseItem item : group) {
            item.setMaxColumns(columns);
        }
        group.clear();
    }
}
