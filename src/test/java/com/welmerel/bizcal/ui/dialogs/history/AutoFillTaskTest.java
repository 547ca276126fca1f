/*
 * Runs AutoFillTask over calendar events and task lists and checks what it counts into
 * HistoryManager: type 2 is event titles, 3 locations, 4 attendees with an email and 5 task
 * titles. The task works off the main thread and reports through its listener, so fill alternates
 * sleeping with running the main looper until onPostExecute arrives. DialogsRun also calls fill
 * and contents.
 */
package com.welmerel.bizcal.ui.dialogs.history;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.os.Looper;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoFillTaskTest {

    /** Runs the auto-fill for the type over the collections until it has finished; returns the progress seen. */
    public static List<Integer> fill(Activity activity, int type, String... collectionIds) throws InterruptedException {
        List<Integer> progress = new ArrayList<>();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but has to flip the flag.
        boolean[] done = new boolean[1];
        new AutoFillTask(activity, type, new AutoFillTask.ProgressListener() {
            public void onPreExecute() {
            }

            public void onProgressUpdate(int value) {
                progress.add(value);
            }

            public void onPostExecute() {
                done[0] = true;
            }
        }).execute(collectionIds);
        // At most 1500 rounds of 10 ms, about 15 s. The sleep gives the worker thread time, and
        // idle delivers its posted progress and completion callbacks. When the limit runs out, the
        // progress so far is returned without a failure.
        for (int i = 0; i < 1500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return progress;
    }

    /** The history's contents of the type with their counts, most used first. */
    public static List<String> contents(HistoryManager manager, int type) {
        List<String> contents = new ArrayList<>();
        for (HistoryItem item : manager.getItems(type, 1)) {
            // Produces entries such as "Review x2", which the assertions compare in order.
            contents.add(item.getContent() + " x" + item.getCount());
        }
        return contents;
    }

    @Test
    public void eventTitlesAndLocationsAreCountedIntoTheHistory() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long calendarId = DialogsRun.insertCalendar(main);
        // A second calendar, whose "Elsewhere" event must not reach the type-2 history.
        long other = DialogsRun.insertCalendar(main);
        DialogsRun.insertEvent(main, calendarId, "Review", "Room 1");
        DialogsRun.insertEvent(main, calendarId, "Review", null);
        DialogsRun.insertEvent(main, calendarId, "Lunch", "Room 1");
        DialogsRun.insertEvent(main, other, "Elsewhere", null);

        List<Integer> progress = fill(main, 2, String.valueOf(calendarId));
        // The first progress value is 1 and the last one is at most 99.
        assertEquals(1, (int) progress.get(0));
        assertTrue(progress.get(progress.size() - 1) <= 99);
        fill(main, 3, String.valueOf(calendarId));

        HistoryManager history = new HistoryManager(main);
        assertEquals(List.of("Review x2", "Lunch x1"), contents(history, 2));
        // Only "Room 1" appears, shared by two events; the null location is not counted.
        assertEquals(List.of("Room 1 x2"), contents(history, 3));
        // a second run counts on
        fill(main, 2, String.valueOf(calendarId));
        // A run adds to the stored counts, so a second pass over the same events doubles them: 2
        // to 4 and 1 to 2.
        assertEquals(List.of("Review x4", "Lunch x2"), contents(history, 2));
    }

    @Test
    public void attendeesWithAnEmailAndTaskTitlesOfTheListsAreCounted() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long calendarId = DialogsRun.insertCalendar(main);
        long eventId = DialogsRun.insertEvent(main, calendarId, "Review", null);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        main.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), event, null, null);
        for (String[] attendee : new String[][]{{"Ann", "ann@mail.test"}, {"Bob", null}}) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Attendees.EVENT_ID, eventId);
            values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee[0]);
            values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee[1]);
            main.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, values);
        }
        fill(main, 4, String.valueOf(calendarId));
        HistoryManager history = new HistoryManager(main);
        // Bob has no email and is left out; Ann is stored as her name followed by her address in
        // angle brackets.
        assertEquals(List.of("Ann <ann@mail.test> x1"), contents(history, 4));

        ContentValues list = new ContentValues();
        list.put("tasklist_name", "Work");
        // The new list's id is the last path segment of the returned URI, kept as a string because
        // fill takes string ids.
        String work = main.getContentResolver().insert(TasksContract.Tasklists.CONTENT_URI, list).getLastPathSegment();
        list.put("tasklist_name", "Home");
        String home = main.getContentResolver().insert(TasksContract.Tasklists.CONTENT_URI, list).getLastPathSegment();
        for (String[] task : new String[][]{{work, "Call"}, {work, ""}, {home, "Shop"}}) {
            ContentValues values = new ContentValues();
            values.put("tasklist_id", task[0]);
            values.put("task_title", task[1]);
            main.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, values);
        }
        // Only the Work list is filled: its empty title is skipped, and Home's "Shop" is outside
        // the run, which leaves "Call x1".
        fill(main, 5, work);
        assertEquals(List.of("Call x1"), contents(history, 5));
    }
}
