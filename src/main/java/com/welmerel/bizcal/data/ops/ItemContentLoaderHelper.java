/*
 * Two static lookups of data attached to items: the categories of one task or event from the tasks
 * provider, and the attendees of a set of events from the calendar provider.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.Category;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Loads the content that hangs on one item.
 */
public abstract class ItemContentLoaderHelper {

    /**
     * Returns the categories given to the task or event, in their sort order.
     */
    public static ArrayList<Category> loadCategoriesForItem(Context context, String itemId, boolean isTask) {
        ArrayList<Category> categories = new ArrayList<>();
        // isTask is passed as "1" or "0" because the item_categories column stores it as an
        // integer.
        Cursor cursor = context.getContentResolver().query(TasksContract.Categories.ITEMS_URI, null, "itemId = ? AND isTask = ?",
                new String[]{itemId, isTask ? "1" : "0"}, "sortOrder ASC");
        // A null cursor yields an empty list; here the cursor is closed by hand rather than with
        // try-with-resources.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                categories.add(new Category().fromCursor(cursor));
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * The attendees of the given events, ordered by event id (numerically) as
     * EventUtil.sortEventsByItemId orders the events; null for no events.
     */
    public static ArrayList<EventAttendee> loadEventsAttendees(Context context, ArrayList<Event> events) {
        // The LinkedHashSet drops repeated ids, so several occurrences of one event add a single
        // placeholder, and it keeps the ids in first-seen order.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Event event : events) {
            ids.add(event.getItemId());
        }
        if (ids.isEmpty()) {
            // When there are no events, callers get null rather than an empty list and must check
            // for it.
            return null;
        }
        ArrayList<EventAttendee> attendees = new ArrayList<>();
        // Each id becomes one "?", so the ids array matches the placeholders one to one; three ids
        // give "event_id IN (?,?,?)".
        String selection = CalendarContract.Attendees.EVENT_ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null,
                selection, ids.toArray(new String[0]), CalendarContract.Attendees.EVENT_ID + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                attendees.add(new EventAttendee().fromCursor(cursor));
            }
        }
        return attendees;
    }
}
