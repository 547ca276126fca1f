/*
 * Robolectric test of the dialog that asks how far to delete recurring events. The event helper
 * inserts events as a sync adapter and reads the first instance back through the Instances table.
 * The dialog therefore gets Event objects as the app's views would build them. The test sends a
 * mixed item array as JSON, sets one row's scope, and checks the returned JSON items and the
 * per-row status.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteRecurringEventsFragmentTest {

    /**
     * Milliseconds in a day, used to round the start time and to bound the instances query.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Inserts an event (a sync id makes it synced) and returns its first instance as the views load it. */
    public static Event event(Activity activity, long calendarId, String title, String rrule, String syncId) {
        // Start is the next UTC midnight: with now at 1.5 days since the epoch, the division
        // truncates to 1, times DAY gives 1 day, and plus DAY gives 2 days.
        long start = System.currentTimeMillis() / DAY * DAY + DAY;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // The provider needs a DURATION for a recurring event and a DTEND for a single one, so
        // each kind gets only its own field.
        if (rrule != null) {
            values.put(CalendarContract.Events.RRULE, rrule);
            values.put(CalendarContract.Events.DURATION, "PT1H");
        } else {
            values.put(CalendarContract.Events.DTEND, start + 3600000);
        }
        values.put(CalendarContract.Events._SYNC_ID, syncId);
        Uri events = CalendarContract.Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build();
        long id = ContentUris.parseId(activity.getContentResolver().insert(events, values));
        // The instances window runs from start to start plus one day, and the selection on the
        // event id keeps only this event's rows; the first row is the first instance.
        Uri instances = ContentUris.appendId(ContentUris.appendId(CalendarContract.Instances.CONTENT_URI.buildUpon(), start), start + DAY).build();
        try (Cursor cursor = activity.getContentResolver().query(instances, null, CalendarContract.Events._ID + " = ?",
                new String[]{String.valueOf(id)}, null)) {
            cursor.moveToFirst();
            return (Event) new Event().fromCursor(cursor, activity);
        }
    }

    /** Picks the scope (0 selected, 1 future, 2 all) in the row of the event at the position. */
    public static void choose(DialogActivity dialog, int position, int scope) {
        ListView list = DialogsRun.find(dialog.getWindow().getDecorView(), ListView.class);
        // The row view comes fresh from the adapter, and the scope indexes the three option ids in
        // the order selected, future, all.
        View row = list.getAdapter().getView(position, null, list);
        int[] ids = {R.id.deleterecurring_item_selected, R.id.deleterecurring_item_future, R.id.deleterecurring_item_all};
        row.findViewById(ids[scope]).performClick();
    }

    @Test
    public void eachRecurringEventGetsItsScopeAndTheOtherItemsPassThrough() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        Activity main = caller.requireActivity();
        long calendarId = DialogsRun.insertCalendar(main);
        Event synced = event(main, calendarId, "Standup", "FREQ=DAILY", "S1");
        Event local = event(main, calendarId, "Gym", "FREQ=WEEKLY", null);
        Event single = event(main, calendarId, "Dentist", null, "S2");
        Task task = new Task();
        BaseItem[] items = {synced, single, local, task};

        DialogActivity dialog = DialogsRun.open(caller, 7, DeleteRecurringEventsFragment.class,
                DeleteRecurringEventsFragment.createBundle(Util.getGson().toJson(items), 2));
        assertEquals("Delete 2 recurring events", dialog.getSupportActionBar().getTitle());
        ListView list = DialogsRun.find(dialog.getWindow().getDecorView(), ListView.class);
        // an event without sync id cannot delete only the selected instance
        View localRow = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, localRow.findViewById(R.id.deleterecurring_item_selected).getVisibility());
        // Standup is set to delete all instances while Gym is left as it is; the expected status
        // gives Gym 1.
        choose(dialog, 0, 2);
        DialogsRun.click(dialog, null, R.id.dialog_positive_button);
        DialogsRun.handBack(caller, dialog);

        assertEquals(Activity.RESULT_OK, caller.resultCode);
        // The result extra is parsed as a BaseItem array, and each element's runtime class shows
        // whether it came back as an Event or a Task.
        BaseItem[] result = Util.getGson().fromJson(caller.data.getStringExtra("json"), BaseItem[].class);
        List<String> titles = new ArrayList<>();
        for (BaseItem item : result) {
            titles.add(item.getClass().getSimpleName() + ":" + item.getTitle());
        }
        // the non-recurring items first, then the recurring events in the rows' order
        assertEquals(List.of("Event:Dentist", "Task:null", "Event:Standup", "Event:Gym"), titles);
        assertEquals("S1", ((Event) result[2]).getSyncId());
        // status by row: Standup all (2), Gym this and future (1)
        String status = JsonParser.parseString(caller.data.getStringExtra("status")).toString();
        // The status JSON holds parallel key and value arrays: the keys are row positions 0 and 1
        // and the values their scopes, checked by prefix only.
        assertTrue(status, status.contains("\"mKeys\":[0,1") && status.contains("\"mValues\":[2,1"));
    }
}
