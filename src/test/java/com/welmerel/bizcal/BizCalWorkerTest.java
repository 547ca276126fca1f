/*
 * Robolectric tests of how content changes drive the background refresh. A calendar change leads
 * to a run that sets the next alert alarm, posts fired event and task reminders plus an ongoing
 * summary, and updates the widget, while a task attachment change leaves all of these alone. A
 * second test fires the alert broadcast directly and checks which task reminders become
 * notifications. Each test moves the default zone so the local clock reads noon, and restores it
 * afterwards.
 */
package com.welmerel.bizcal;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.reminder.alerts.AlertReceiver;
import com.welmerel.bizcal.reminder.alerts.AlertWorker;
import com.welmerel.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BizCalWorkerTest {

    private final Application mApp = ApplicationProvider.getApplicationContext();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /**
     * The zone in force before setNoon replaces it; restoreZone puts it back so later tests in the
     * same JVM are not shifted.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    /** Local noon now, so the events a few minutes ahead are still today. */
    @Before
    public void setNoon() {
        // The offset is 12 minus the UTC hour, so local time is 12:xx: at 15:20 UTC the zone is
        // GMT-03:00 and reads 12:20. Over UTC hours 0 to 23 the offset runs from +12 to -11, and
        // %+03d writes a sign and two digits.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void anEventChangeRefreshesAlarmsNotificationsAndWidgetsAnAttachmentChangeDoesNotAndObservingGoesOn() throws Exception {
        // This setting yields the 2 more events today entry asserted below; commit writes it
        // before any work runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("ongoing_notification", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        ShadowNotificationManager notifications = shadowOf(mApp.getSystemService(NotificationManager.class));
        long now = System.currentTimeMillis();
        long callId = insertEvent("Call", now + 60_000);
        // Call starts in a minute and its alert is already fired with an alarm time just past, so
        // a refresh has an event reminder to post.
        insertAlert(callId, CalendarAlerts.STATE_FIRED, now - 1, now + 60_000);
        // A reminder at the start: the provider keeps the scheduled alert for it.
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, callId);
        reminder.put(CalendarContract.Reminders.MINUTES, 0);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        mResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);

        // A task whose reminder has fired.
        ContentValues task = new ContentValues();
        task.put("task_title", "Pay rent");
        long taskId = ContentUris.parseId(mResolver.insert(TasksContract.Tasks.CONTENT_URI, task));
        ContentValues taskReminder = new ContentValues();
        taskReminder.put("task_id", taskId);
        // These values make the fired reminder that later appears as Pay rent: null.
        taskReminder.put("reminder_status", 1);
        taskReminder.put("reminder_alarm_time", now - 1);
        mResolver.insert(TasksContract.Reminders.CONTENT_URI, taskReminder);

        // Only a task attachment changes: nothing is refreshed, a new observer is waiting.
        ContentValues attachment = new ContentValues();
        attachment.put("taskId", taskId);
        attachment.put("name", "lease.pdf");
        // task_attachments is among the paths uriNeedsAction rejects, so the run succeeds yet
        // posts and broadcasts nothing.
        List<WorkInfo> runs = Device.changeContent(mApp, () -> mResolver.insert(TasksContract.TaskAttachments.CONTENT_URI, attachment));
        assertEquals(WorkInfo.State.SUCCEEDED, runs.get(0).getState());
        assertEquals(0, notifications.getAllNotifications().size());
        assertEquals(0, widgetUpdates());

        // The user adds an event: the next alert's alarm is set, the fired alerts are shown, the ongoing
        // notification and the widget list today's coming events, and observing goes on.
        runs = Device.changeContent(mApp, () -> insertEvent("Lunch", now + 120_000));
        assertEquals(WorkInfo.State.SUCCEEDED, runs.get(0).getState());
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        // The zero-minute reminder puts the next alarm at Call's start, now + 60 000 ms, before
        // Lunch's.
        assertEquals(now + 60_000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        List<String> titles = new ArrayList<>();
        for (Notification notification : notifications.getAllNotifications()) {
            titles.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        // Natural order fixes the entries whatever the posting order: 2 sorts before C, and C
        // before P.
        titles.sort(null);
        assertEquals("2 more events today: Call, Lunch", titles.get(0));
        assertTrue(titles.toString(), titles.get(1).startsWith("Call: "));
        // The task notification has no content text, so concatenation prints null.
        assertEquals("Pay rent: null", titles.get(2));
        // widgetUpdates counts every update broadcast since the test began, so 1 also confirms the
        // attachment change sent none.
        assertEquals(1, widgetUpdates());
        assertEquals("Call\nLunch", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_text)).getText().toString());

        // The user swipes the reminders away: they are dismissed, and the next run shows only the ongoing one.
        for (Notification notification : notifications.getAllNotifications()) {
            // Sending a delete intent plays the user's swipe; notifications without one are left
            // as they are.
            if (notification.deleteIntent != null) {
                notification.deleteIntent.send();
            }
        }
        mApp.getSystemService(NotificationManager.class).cancelAll();
        // Delivers what the delete intents sent, so the dismissals are handled before the next
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        // Everything was cancelled, so the one notification back comes from the Tea run; the
        // dismissed reminders are not reposted.
        assertEquals(1, Device.changeContent(mApp, () -> insertEvent("Tea", now + 180_000)).size());
        assertEquals(1, notifications.size());
    }

    /** The alarm fires the due task reminders; the one of a task without a due date has no alarm time and stays. */
    @Test
    public void theAlarmFiresDueTaskRemindersButNotOneWithoutATime() {
        for (String title : new String[] {"Pay rent", "File taxes"}) {
            ContentValues task = new ContentValues();
            task.put("task_title", title);
            // Only Pay rent gets a due date, a minute ago; File taxes has none, so its zero-minute
            // reminder has no alarm time.
            if (title.equals("Pay rent")) {
                task.put("task_duedate", System.currentTimeMillis() - 60_000);
            }
            ContentValues reminder = new ContentValues();
            reminder.put("task_id", ContentUris.parseId(mResolver.insert(TasksContract.Tasks.CONTENT_URI, task)));
            reminder.put("reminder_minutes", 0);
            mResolver.insert(TasksContract.Reminders.CONTENT_URI, reminder);
        }
        // The receiver is called directly with the alert action; the test then waits for work
        // tagged with AlertWorker's full class name.
        new AlertReceiver().onReceive(mApp, new Intent(AlertWorker.ACTION_ALERT));
        Device.awaitWorkByTag(mApp, AlertWorker.class.getName());
        List<Notification> shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Pay rent", shadowOf(shown.get(0)).getContentTitle());
    }

    /**
     * Creates a new local calendar for each event through a sync-adapter URI naming the account,
     * then inserts the event as an ordinary caller and returns its id.
     */
    private long insertEvent(String title, long start) {
        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "local").build();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "local");
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        long calendarId = ContentUris.parseId(mResolver.insert(calendars, calendar));
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + 30_000);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        return ContentUris.parseId(mResolver.insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /**
     * Writes a CalendarAlerts row directly, so a test can start with an alert already in the given
     * state.
     */
    private void insertAlert(long eventId, int state, long alarmTime, long begin) {
        ContentValues alert = new ContentValues();
        alert.put(CalendarAlerts.EVENT_ID, eventId);
        alert.put(CalendarAlerts.STATE, state);
        alert.put(CalendarAlerts.ALARM_TIME, alarmTime);
        alert.put(CalendarAlerts.BEGIN, begin);
        mResolver.insert(CalendarAlerts.CONTENT_URI, alert);
    }

    /**
     * Counts update broadcasts among all the application has sent; the count never resets within a
     * test.
     */
    private int widgetUpdates() {
        int count = 0;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void onlyChangesOutsideHistoryTemplatesAttachmentsGroupsAndLocationsNeedAction() {
        // Each of these paths under the app's provider authority, with an id appended, is
        // rejected.
        for (String path : new String[] {"history", "templates", "event_attachments", "task_attachments", "collectiongroups", "locations"}) {
            assertFalse(path, BizCalWorker.uriNeedsAction(Uri.parse("content://com.welmerel.bizcal.pro.provider/" + path + "/4")));
        }
        assertTrue(BizCalWorker.uriNeedsAction(Uri.parse("content://com.welmerel.bizcal.pro.provider/tasks/4")));
        assertTrue(BizCalWorker.uriNeedsAction(Uri.parse("content://com.android.calendar")));
        // One URI needing action is enough for the list; an empty list and null give false.
        assertTrue(BizCalWorker.urisNeedAction(List.of(Uri.parse("content://com.android.calendar/history"), CalendarContract.Events.CONTENT_URI)));
        assertFalse(BizCalWorker.urisNeedAction(List.of()));
        assertFalse(BizCalWorker.urisNeedAction(null));
    }
}
