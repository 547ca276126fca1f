package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.Category;

import java.util.ArrayList;

/**
 * Loads the content that hangs on one item.
 */
public abstract class ItemContentLoaderHelper {

    /**
     * Returns the categories given to the task or event, in their sort order.
     */
    public static ArrayList<Category> loadCategoriesForItem(Context context, String itemId, boolean isTask) {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TasksContract.Categories.ITEMS_URI, null, "itemId = ? AND isTask = ?",
                new String[]{itemId, isTask ? "1" : "0"}, "sortOrder ASC");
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
    public static ArrayList<com.welmerel.bizcal.data.model.events.EventAttendee> loadEventsAttendees(Context context,
            ArrayList<com.welmerel.bizcal.data.model.events.Event> events) {
        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();
        for (com.welmerel.bizcal.data.model.events.Event event : events) {
            ids.add(event.getItemId());
        }
        if (ids.isEmpty()) {
            return null;
        }
        ArrayList<com.welmerel.bizcal.data.model.events.EventAttendee> attendees = new ArrayList<>();
        String selection = android.provider.CalendarContract.Attendees.EVENT_ID + " IN ("
                + android.text.TextUtils.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
        try (Cursor cursor = context.getContentResolver().query(android.provider.CalendarContract.Attendees.CONTENT_URI, null,
                selection, ids.toArray(new String[0]), android.provider.CalendarContract.Attendees.EVENT_ID + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                attendees.add(new com.welmerel.bizcal.data.model.events.EventAttendee().fromCursor(cursor));
            }
        }
        return attendees;
    }
}
