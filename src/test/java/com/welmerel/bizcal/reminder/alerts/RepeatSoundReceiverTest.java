/*
 * Robolectric test of the repeating alert sound. It seeds the calendar provider with a calendar,
 * an event and a fired alert, then broadcasts RepeatSoundReceiver intents and waits for the
 * RepeatSoundWorker work they lead to. After each broadcast it checks the static
 * RepeatSoundReceiver.player and the next alarm in ShadowAlarmManager. The broadcasts cover a
 * first repetition, one past the limit, a replay of the scheduled one and a repetition after the
 * alert is dismissed.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import com.welmerel.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepeatSoundReceiverTest {

    /**
     * An internal media content URI used as the alert sound; it plays only because of the media
     * info registered below.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";

    @Test
    public void aFiredAlertRepeatsItsSoundUpToItsMaximumAndUntilDismissed() {
        Application app = ApplicationProvider.getApplicationContext();
        // Registers a 1000 ms duration and no preparation delay for this URI; ShadowMediaPlayer
        // fails on data sources it has no info for, so the player could not start without this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Calendars rows may be inserted only as a sync adapter, with account name and type that
        // match the values in the row.
        Uri asSync = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "local").build();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "local");
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(asSync, calendar));
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Call");
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
        long eventId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
        ContentValues alert = new ContentValues();
        alert.put(CalendarAlerts.EVENT_ID, eventId);
        // STATE_FIRED makes this an open alert; the last step changes it to dismissed.
        alert.put(CalendarAlerts.STATE, CalendarAlerts.STATE_FIRED);
        Uri alertUri = app.getContentResolver().insert(CalendarAlerts.CONTENT_URI, alert);
        // The alert id goes into the receiver intent as a string.
        String alertId = String.valueOf(ContentUris.parseId(alertUri));

        // The alarm for the first repetition goes off: the sound plays and the next one is set.
        app.sendBroadcast(RepeatSoundReceiver.getRepeatSoundReceiverIntent(0, 5, 3, SOUND, 0, 0, alertId, false, 0, false, 0, 0, false, app));
        // The most recent RepeatSoundWorker run must have succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, runRepeats(app).getState());
        assertNotNull(RepeatSoundReceiver.player);
        assertTrue(RepeatSoundReceiver.player.isPlaying());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The scheduled alarm's PendingIntent holds the intent for the following repetition, with
        // repetition_count one up: 0 becomes 1.
        Intent next = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(1, next.getIntExtra("repetition_count", -1));

        // With its repetitions used up, an open alert stays silent.
        app.sendBroadcast(RepeatSoundReceiver.getRepeatSoundReceiverIntent(3, 5, 3, SOUND, 0, 0, alertId, false, 0, false, 0, 0, false, app));
        // Here a count of 3 is past the last repetition, so nothing plays and no alarm is set.
        runRepeats(app);
        assertNull(RepeatSoundReceiver.player);
        assertNull(alarms.getNextScheduledAlarm());
        // Resending the saved intent with count 1 plays again: the alert is still fired, and only
        // the count of the previous broadcast had run out.
        app.sendBroadcast(next);
        runRepeats(app);
        assertTrue(RepeatSoundReceiver.player.isPlaying());

        // The user dismisses the alert: the next repetition stops the sound and cancels the alarm.
        ContentValues dismissed = new ContentValues();
        dismissed.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
        // Changes the alert row directly, as a dismissal elsewhere would; the receiver only sees
        // it at the next repetition.
        app.getContentResolver().update(alertUri, dismissed, null, null);
        app.sendBroadcast(RepeatSoundReceiver.getRepeatSoundReceiverIntent(2, 5, 3, SOUND, 0, 0, alertId, false, 0, false, 0, 0, false, app));
        runRepeats(app);
        assertNull(RepeatSoundReceiver.player);
        assertNull(alarms.getNextScheduledAlarm());
    }

    /**
     * Runs the main looper so the broadcast reaches the receiver, waits for the work tagged with
     * the worker's class name, and returns the last entry of the list it gets.
     */
    private static WorkInfo runRepeats(Application app) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<WorkInfo> runs = Device.awaitWorkByTag(app, RepeatSoundWorker.class.getName());
        return runs.get(runs.size() - 1);
    }
}
