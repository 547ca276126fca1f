/*
 * Drives repeating reminder sounds: each received broadcast is handed to RepeatSoundWorker. Static
 * helpers build the broadcast intent with the repeat settings and the reminder identity, and check
 * whether a task, birthday or calendar alert is still active. They also play a sound and cancel
 * the repeating alarm. All playback goes through the one static player, which playSound replaces,
 * which the completion listener clears and which cancelRepeatingAlarms stops.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.CalendarContract.CalendarAlerts;

import androidx.core.content.FileProvider;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;

public class RepeatSoundReceiver extends BroadcastReceiver {

    /**
     * Only STATE is read; the row itself is picked by the id appended to the URI.
     */
    private static final String[] EVENTS_ALERT_PROJECTION = new String[] {
            CalendarAlerts.STATE,
            CalendarAlerts._ID
    };

    /**
     * Column names must match the tasks provider's reminder table; task_status is read only for
     * tasks.
     */
    private static final String[] TASKS_ALERT_PROJECTION = new String[] {
            "reminder_status",
            "reminder_snoozed_minutes",
            "reminder_id",
            "task_status",
            "reminder_alarm_time"
    };

    private static final String[] BIRTHDAYS_ALERT_PROJECTION = new String[] {
            "reminder_status",
            "reminder_snoozed_minutes",
            "reminder_id",
            "reminder_alarm_time"
    };

    /**
     * Shared across calls so that a new sound or a cancel can stop the sound already playing; only
     * one sound plays at a time.
     */
    public static MediaPlayer player;

    public RepeatSoundReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // No work is done in the receiver itself; the intent is passed on unchanged.
        RepeatSoundWorker.enqueueWork(context, intent);
    }


    public static Intent getRepeatSoundReceiverIntent(
            int repetitionCount,
            int repeatTime,
            int repeatMax,
            String alertUri,
            int vibration,
            int vibrationLength,
            String alertId,
            boolean isTask,
            int snoozedMinutesTasks,
            boolean isBirthday,
            int snoozedMinutesBirthdays,
            long lastAlarmTimeForReminder,
            boolean overwriteDnd,
            Context context) {

        // These extra keys are the names the repeat settings travel under, so renaming one means
        // changing every reader of this intent.
        Intent intent = new Intent(context, RepeatSoundReceiver.class);
        intent.putExtra("repetition_count", repetitionCount);
        intent.putExtra("repeat_time", repeatTime);
        intent.putExtra("repeat_max", repeatMax);
        intent.putExtra("ringtone", alertUri);
        intent.putExtra("vibration", vibration);
        intent.putExtra("vibration_length", vibrationLength);
        intent.putExtra("alert_id", alertId);
        intent.putExtra("is_task", isTask);
        intent.putExtra("snoozed_minutes_tasks", snoozedMinutesTasks);
        intent.putExtra("is_birthday", isBirthday);
        intent.putExtra("snoozed_minutes_birthdays", snoozedMinutesBirthdays);
        intent.putExtra("last_alarm_time", lastAlarmTimeForReminder);
        intent.putExtra("overwrite_dnd", overwriteDnd);
        return intent;
    }

    public static boolean alertNotDismissed(
            Context context,
            String alertId,
            boolean isTask,
            int snoozedMinutesTasks,
            boolean isBirthday,
            int snoozedMinutesBirthdays,
            long lastAlarmTimeForReminder
    ) {
        // Stays false when the query returns no cursor or no row, so a reminder that cannot be
        // found counts as dismissed.
        boolean notDismissed = false;
        if (isTask) {
            Uri.Builder taskUriBuilder = TasksContract.Reminders.CONTENT_URI.buildUpon();
            final Cursor taskCursor = context.getContentResolver().query(taskUriBuilder.build(), TASKS_ALERT_PROJECTION, "reminder_id=?", new String[] {String.valueOf(alertId)}, null);
            if (taskCursor != null) {
                // A task counts as active only if task_status is 0 and its alarm time still equals
                // the one this repeat chain started with; a rescheduled reminder ends the old
                // chain.
                if (taskCursor.moveToFirst() && taskCursor.getInt(taskCursor.getColumnIndex("task_status")) == 0 && taskCursor.getLong(taskCursor.getColumnIndex("reminder_alarm_time")) == lastAlarmTimeForReminder) {
                    int snoozedMinutes = taskCursor.getInt(taskCursor.getColumnIndex("reminder_snoozed_minutes"));
                    int reminderStatus = taskCursor.getInt(taskCursor.getColumnIndex("reminder_status"));
                    // A stored snooze count above the snapshot means it was snoozed again since; a
                    // snapshot of 5 against a stored 10 gives false.
                    notDismissed = snoozedMinutes <= snoozedMinutesTasks && reminderStatus == 1;
                }
                taskCursor.close();
            }
        }
        else if (isBirthday) {
            Uri.Builder birthdayUriBuilder = TasksContract.BirthdayReminders.CONTENT_URI.buildUpon();
            final Cursor birthdayCursor = context.getContentResolver().query(birthdayUriBuilder.build(), BIRTHDAYS_ALERT_PROJECTION, "reminder_id=?", new String[] {String.valueOf(alertId)}, null);
            if (birthdayCursor != null) {
                // Birthdays use the same check without the task-status condition.
                if (birthdayCursor.moveToFirst() && birthdayCursor.getLong(birthdayCursor.getColumnIndex("reminder_alarm_time")) == lastAlarmTimeForReminder) {
                    int snoozedMinutes = birthdayCursor.getInt(birthdayCursor.getColumnIndex("reminder_snoozed_minutes"));
                    int reminderStatus = birthdayCursor.getInt(birthdayCursor.getColumnIndex("reminder_status"));
                    notDismissed = snoozedMinutes <= snoozedMinutesBirthdays && reminderStatus == 1;
                }
                birthdayCursor.close();
            }
        }
        else {
            Uri.Builder eventUriBuilder = CalendarAlerts.CONTENT_URI.buildUpon();
            // For events, alertId must be the numeric id of a CalendarAlerts row; Long.parseLong
            // throws on anything else.
            ContentUris.appendId(eventUriBuilder, Long.parseLong(alertId));
            final Cursor eventCursor = context.getContentResolver().query(eventUriBuilder.build(), EVENTS_ALERT_PROJECTION, null, null, null);
            if (eventCursor != null) {
                if (eventCursor.moveToFirst()) {
                    int eventState = eventCursor.getInt(eventCursor.getColumnIndex(CalendarAlerts.STATE));
                    // STATE_FIRED means the alert has been shown but not dismissed.
                    notDismissed = eventState == CalendarAlerts.STATE_FIRED;
                }
                eventCursor.close();
            }
        }
        return notDismissed;
    }

    @SuppressWarnings("deprecation")
    public static void playSound(String alertUri, Context context) {
        final Uri defaultUri = getRingtoneUri(alertUri, context);

        // Stops and releases the previous player first; an IllegalStateException from stop is only
        // logged, so release still runs.
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                LogUtil.logException(e);
            }
            if (player != null) { player.release(); }
            player = null;
        }

        player = new MediaPlayer();

        try {
            // After one play-through, the listener releases the player and clears the static
            // field, so a later cancel finds nothing to stop.
            player.setOnCompletionListener(mediaPlayer -> {
                try {
                    if(player != null) {
                        player.stop();
                    }
                    if(player != null) {
                        player.release();
                    }
                    player = null;
                } catch (IllegalStateException e) {
                    LogUtil.logException(e);
                }
            });

            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            // The notification stream makes the volume follow the notification volume.
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(context, defaultUri);
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtil.logException(e);
            // reset returns the player to the idle state, so a new data source can be set to play
            // the default notification sound.
            try {
                player.reset();
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                player.prepare();
                player.start();
            } catch (Exception e2) {
                LogUtil.logException(e2);
            }
        }


    }

    public static Uri getRingtoneUri(String alertUri, Context context) {
        Uri defaultUri = alertUri != null ? Uri.parse(alertUri) : null;

        // URIs without a scheme or path, content URIs and a null input are returned as parsed.
        if (defaultUri != null && defaultUri.getScheme() != null && defaultUri.getPath() != null) {
            // File URIs are converted to content URIs through FileProvider; a file outside its
            // configured paths throws, and the default notification sound is used instead.
            if (defaultUri.getScheme().startsWith("file")) {
                // convert to content uri
                File ringtoneFile = new File(defaultUri.getPath());
                try {
                    defaultUri = FileProvider.getUriForFile(context, "com.welmerel.bizcal.pro.fileprovider2", ringtoneFile);
                } catch (IllegalArgumentException | SecurityException e) {
                    defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    LogUtil.logException(e);
                }
            }
        }

        return defaultUri;
    }

    public static void cancelRepeatingAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Extras play no part in PendingIntent matching, so the zero and null values still match
        // the scheduled alarm, which is identified by the component and the request code.
        Intent intent = getRepeatSoundReceiverIntent(0, 0, 0, null, 0, 0, null, false, 0, false, 0, 0, false, context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111022, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // Cancelling also silences the sound that is currently playing; any failure is logged, and
        // the field is cleared anyway.
        if(player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                LogUtil.logException(e);
            }
            player = null;
        }
    }
}
