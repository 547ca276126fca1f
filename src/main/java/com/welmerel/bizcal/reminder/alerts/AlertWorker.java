/*
 * Keeps calendar alerts and task reminders in step with a single wake-up alarm. An alarm broadcast
 * reaches AlertReceiver, which enqueues this worker with the intent's action. doWork then marks
 * every reminder whose time has passed as fired, sets the alarm for the earliest reminder still
 * scheduled, and posts a notification for each fired reminder. Calendar alerts use the calendar
 * provider's states. Task reminders use a reminder_status column that this class moves from 0
 * (pending) to 1 (fired) to 2 (dismissed). Swiping a notification sends a dismiss broadcast back
 * through AlertReceiver to dismiss, which takes the row out of the fired set so later updates no
 * longer post it.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;

/**
 * Sets the alarm for the next reminder (calendar alerts and task reminders) and, when an alarm
 * goes off, marks the due reminders as fired and shows one notification per fired reminder.
 */
public class AlertWorker extends Worker {

    public static final String CHANNEL_REMINDERS = "channel_reminders";
    public static final String ACTION_ALERT = "alert";
    public static final String ACTION_UPDATE_BIRTHDAYS = "update_birthdays";
    public static final String ACTION_DISMISS = "dismiss";
    /**
     * Key of the action in the worker's input Data; enqueueWork writes it and doWork reads it
     * back.
     */
    private static final String EXTRA_ACTION = "alert_worker_action";
    /**
     * Request code of the reminder alarm; together with the fixed ACTION_ALERT action, each
     * scheduleAlarm(Context) call replaces the pending alarm instead of adding another.
     */
    private static final int REQUEST_CODE_ALERT = 123400;
    /**
     * Added to task reminder ids so their notification ids stay apart from calendar alert ids:
     * task reminder 5 posts under 1073741824 + 5 = 1073741829, while calendar alert 5 posts under
     * 5.
     */
    private static final int TASK_NOTIFICATION_ID_OFFSET = 1 << 30;

    public AlertWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs the worker for an alarm's action.
     */
    public static void enqueueWork(Context context, String action) {
        // The action travels as input data because a Worker gets no intent; a null action lands in
        // doWork's default branch.
        Data input = new Data.Builder().putString(EXTRA_ACTION, action).build();
        try {
            // WorkManager.getInstance throws IllegalStateException when WorkManager is not
            // initialised; the alarm's work is then only logged and not run.
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(AlertWorker.class).setInputData(input).build());
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String action = getInputData().getString(EXTRA_ACTION);
        if (ACTION_UPDATE_BIRTHDAYS.equals(action)) {
            BirthdayUtil.setUpdateBirthdaysAlarm(context);
        } else if ("push".equals(action)) {
            PushNotificationsUtil.showPushNotification(context);
        } else if ("clear_push".equals(action)) {
            PushNotificationsUtil.clearPushNotification(context);
        } else {
            // The default branch covers ACTION_ALERT and any unknown or missing action. Firing
            // first marks rows that are due now as fired, and the schedule query's strict
            // ALARM_TIME > now leaves them out as well.
            fireDueAlerts(context);
            scheduleAlarm(context);
        }
        // Runs after every action, so a birthday or push action also refreshes the reminder
        // notifications.
        updateNotifications(context);
        // Success is returned whatever happened, so WorkManager does not retry this work.
        return Result.success();
    }

    /**
     * Sets the alarm for the earliest scheduled reminder still to come, calendar alert or task
     * reminder; none when there is none.
     */
    public static void scheduleAlarm(Context context) {
        // Both queries compare against this one moment, passed as a string selection argument.
        String now = String.valueOf(System.currentTimeMillis());
        // When firstLong finds nothing it returns Long.MAX_VALUE, so min picks the earlier real
        // time: a calendar alert at 1000 and no task reminder give min(1000, MAX_VALUE) = 1000.
        // Task reminders count only while the reminder is pending (status 0) and the task is open
        // (task_status 0).
        long next = Math.min(
                firstLong(context, CalendarAlerts.CONTENT_URI, CalendarAlerts.ALARM_TIME,
                        CalendarAlerts.STATE + "=? AND " + CalendarAlerts.ALARM_TIME + ">?",
                        new String[] {String.valueOf(CalendarAlerts.STATE_SCHEDULED), now}),
                firstLong(context, TasksContract.Reminders.CONTENT_URI, "reminder_alarm_time",
                        "reminder_status=? AND task_status=? AND reminder_alarm_time>?", new String[] {"0", "0", now}));
        // When both sources are empty, MAX_VALUE is left and no alarm is set.
        if (next != Long.MAX_VALUE) {
            scheduleAlarm(next, ACTION_ALERT, REQUEST_CODE_ALERT, context);
        }
    }

    /** The smallest value of the column among the matching rows; Long.MAX_VALUE for none. */
    private static long firstLong(Context context, Uri uri, String column, String selection, String[] args) {
        // Sorting by the column in ascending order and reading the first row gives the minimum.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, selection, args, column + " ASC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            // A provider that refuses the query, for example a SecurityException without the
            // calendar permission, is treated the same as no rows.
            LogUtil.logException(e);
        }
        return Long.MAX_VALUE;
    }

    /**
     * Sets an alarm that runs this worker with the given action at the given time. A later call
     * with the same request code replaces it.
     */
    public static void scheduleAlarm(long time, String action, int requestCode, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Routed through AlertReceiver, which turns the action back into enqueueWork.
        Intent intent = new Intent(context, AlertReceiver.class).setAction(action);
        // FLAG_IMMUTABLE states the PendingIntent's mutability, which Android 12 and later require
        // for every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; setAndAllowWhileIdle
            // lets the alarm fire in Doze too, though the system may delay it.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * Marks each pending reminder whose time has come as fired: calendar alerts go from
     * STATE_SCHEDULED to STATE_FIRED, and task reminders go from status 0 to 1. The
     * reminder_alarm_time > 0 test leaves out task reminders without a time. This update ignores
     * task_status; reminders of closed tasks are filtered out when notifications are built. One
     * try covers both updates, so an exception in the calendar update skips the task update too.
     */
    private static void fireDueAlerts(Context context) {
        String now = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_FIRED);
        ContentValues taskValues = new ContentValues();
        taskValues.put("reminder_status", 1);
        try {
            context.getContentResolver().update(CalendarAlerts.CONTENT_URI, values,
                    CalendarAlerts.STATE + "=? AND " + CalendarAlerts.ALARM_TIME + "<=?",
                    new String[] {String.valueOf(CalendarAlerts.STATE_SCHEDULED), now});
            context.getContentResolver().update(TasksContract.Reminders.CONTENT_URI, taskValues,
                    "reminder_status=? AND reminder_alarm_time>0 AND reminder_alarm_time<=?", new String[] {"0", now});
        } catch (RuntimeException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Marks the reminder row (a calendar alert or a task reminder) dismissed; its notification was
     * swiped away.
     */
    public static void dismiss(Context context, Uri row) {
        ContentValues values = new ContentValues();
        // The row's authority picks the provider; any URI outside the calendar provider's
        // authority is handled as a task reminder and gets status 2.
        if (CalendarAlerts.CONTENT_URI.getAuthority().equals(row.getAuthority())) {
            values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
        } else {
            values.put("reminder_status", 2);
        }
        // Nothing is caught here, so an exception from the update reaches AlertReceiver.onReceive.
        context.getContentResolver().update(row, values, null, null);
    }

    /** The intent that dismisses the reminder row when its notification is swiped away. */
    private static PendingIntent dismissIntent(Context context, Uri row) {
        Intent intent = new Intent(context, AlertReceiver.class).setAction(ACTION_DISMISS).setData(row);
        // All dismiss intents share request code 0 but differ in their data URI, and PendingIntent
        // matching compares the data, so each row keeps its own delete intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows a notification for each fired reminder that is not yet dismissed, under the
     * reminder's id; swiping one away dismisses its reminder.
     */
    public static void updateNotifications(Context context) {
        // Only alerts in STATE_FIRED are read, ordered by event start; a dismissed alert is not in
        // this set, so its notification is not posted again.
        try (Cursor cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI,
                new String[] {CalendarAlerts._ID, CalendarAlerts.TITLE, CalendarAlerts.BEGIN, CalendarAlerts.EVENT_LOCATION},
                CalendarAlerts.STATE + "=?", new String[] {String.valueOf(CalendarAlerts.STATE_FIRED)}, CalendarAlerts.BEGIN + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(1);
                String when = DateUtils.formatDateTime(context, cursor.getLong(2), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                String location = cursor.getString(3);
                Notification notification = new NotificationCompat.Builder(context, CHANNEL_REMINDERS)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title != null && !title.isEmpty() ? title : context.getString(R.string.no_title))
                        .setContentText(location != null && !location.isEmpty() ? when + ", " + location : when)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDeleteIntent(dismissIntent(context, ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, cursor.getLong(0))))
                        .build();
                // The alert's row id, cast to int, is the notification id; posting again under the
                // same id replaces the notification, so repeated runs do not stack duplicates.
                AlertUtils.notify(context, (int) cursor.getLong(0), notification);
            }
        } catch (RuntimeException e) {
            LogUtil.logException(e);
        }
        // Fired reminders of open tasks, under ids above the calendar alerts' range.
        try (Cursor cursor = context.getContentResolver().query(TasksContract.Reminders.CONTENT_URI,
                new String[] {"reminder_id", "task_title"}, "reminder_status=? AND task_status=?", new String[] {"1", "0"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(1);
                Notification notification = new NotificationCompat.Builder(context, CHANNEL_REMINDERS)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title != null && !title.isEmpty() ? title : context.getString(R.string.no_title))
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDeleteIntent(dismissIntent(context, ContentUris.withAppendedId(TasksContract.Reminders.CONTENT_URI, cursor.getLong(0))))
                        .build();
                // The delete intent's URI uses the plain reminder_id, and the notification id is
                // that id plus the offset.
                AlertUtils.notify(context, TASK_NOTIFICATION_ID_OFFSET + (int) cursor.getLong(0), notification);
            }
        } catch (RuntimeException e) {
            LogUtil.logException(e);
        }
    }
}
