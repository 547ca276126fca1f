/*
 * Queries the calendar provider's Calendars table and either turns rows into CalendarModel objects
 * or hands back a raw cursor. Both model loaders ask for the same five columns, the ones
 * CalendarModel.fromCursor reads. Each checks once whether the device runs EMUI and passes that
 * flag to every row's conversion.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads calendars from the calendar provider.
 */
public class CalendarLoaderHelper {

    /**
     * The calendars sorted by name: with onlyWritable those that take new events (contributor
     * access or more), with onlySynced those whose events are synced, with onlyVisible those shown.
     */
    public static CalendarModel[] loadCalendars(Context context, boolean onlyWritable, boolean onlySynced, boolean onlyVisible) {
        // Each condition's placeholder argument sits at the same index in args, so the two lists
        // must grow together. For example, onlyWritable with onlyVisible gives
        // "calendar_access_level >= ? AND visible = ?" with the contributor level and "1" as
        // arguments.
        List<String> conditions = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (onlyWritable) {
            conditions.add(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?");
            args.add(String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR));
        }
        if (onlySynced) {
            conditions.add(CalendarContract.Calendars.SYNC_EVENTS + " = ?");
            args.add("1");
        }
        if (onlyVisible) {
            conditions.add(CalendarContract.Calendars.VISIBLE + " = ?");
            args.add("1");
        }
        List<CalendarModel> calendars = new ArrayList<>();
        boolean emui = EventUtil.deviceHasEmuiRom();
        // The EMUI check above runs once, not once per row. With no filter the selection is null
        // and the argument array is empty, so every calendar is returned, sorted by display name.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR,
                        CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE},
                conditions.isEmpty() ? null : String.join(" AND ", conditions), args.toArray(new String[0]),
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) {
            // A null cursor from the resolver leaves the list empty, so the caller gets an empty
            // array rather than null.
            while (cursor != null && cursor.moveToNext()) {
                calendars.add(new CalendarModel().fromCursor(context, cursor, emui));
            }
        }
        return calendars.toArray(new CalendarModel[0]);
    }

    /**
     * The calendar with this id, or null; without withHidden, a hidden calendar counts as missing.
     */
    public static BaseCollection loadCalendar(Context context, String id, boolean withHidden) {
        // The visibility test is written as a literal, so the id is the only argument. With
        // withHidden the selection is just the id test.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR,
                        CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE},
                CalendarContract.Calendars._ID + " = ?" + (withHidden ? "" : " AND " + CalendarContract.Calendars.VISIBLE + " = 1"),
                new String[]{id}, null)) {
            // Only the first row is read; calendar ids are unique, so at most one row matches.
            return cursor != null && cursor.moveToFirst() ? new CalendarModel().fromCursor(context, cursor, EventUtil.deviceHasEmuiRom()) : null;
        }
    }

    /**
     * All calendars (CalendarContract.Calendars columns) sorted by name; with onlyVisible the shown
     * ones. The caller closes the cursor.
     */
    public static Cursor getCalendarCursor(Context context, boolean onlyVisible) {
        // A null projection returns every column of each calendar row.
        return context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null,
                onlyVisible ? CalendarContract.Calendars.VISIBLE + " = ?" : null, onlyVisible ? new String[]{"1"} : null,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
    }
}
