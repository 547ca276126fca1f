/*
 * Repeats a reminder's ringtone and vibration on a chain of alarms. enqueueWork copies each alarm
 * intent's extras into this worker's input data. doWork checks whether the reminder still needs
 * attention, plays the sound once, and sets the next alarm with the repetition count raised by
 * one. The chain ends when the count reaches repeat_max, when no alert id is given, or when
 * RepeatSoundReceiver reports the alert dismissed; in those cases
 * RepeatSoundReceiver.cancelRepeatingAlarms is called.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Repeats a reminder's sound: while the reminder is still open and the repetitions are not used
 * up, it plays the sound again and sets the alarm for the next repetition; otherwise it stops.
 */
public class RepeatSoundWorker extends Worker {

    /**
     * Every repetition uses this one request code, so each newly set alarm with the same intent
     * replaces the pending one instead of adding to it.
     */
    private static final int REQUEST_CODE_REPEAT_SOUND = 111022;

    public RepeatSoundWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Hands the extras of the repeat alarm's intent to the worker.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Each extra is copied under its own key for doWork to read back. An intent without extras
        // gives empty input, and doWork then stops at once because alert_id is missing.
        Map<String, Object> values = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                values.put(key, extras.get(key));
            }
        }
        try {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(RepeatSoundWorker.class)
                    .setInputData(new Data.Builder().putAll(values).build()).build());
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data in = getInputData();
        // Missing values default to 0 or false; a missing repeat_max therefore ends the chain on
        // the first run, since 0 >= 0.
        int repetitionCount = in.getInt("repetition_count", 0);
        int repeatTime = in.getInt("repeat_time", 0);
        int repeatMax = in.getInt("repeat_max", 0);
        String ringtone = in.getString("ringtone");
        int vibration = in.getInt("vibration", 0);
        int vibrationLength = in.getInt("vibration_length", 0);
        String alertId = in.getString("alert_id");
        boolean isTask = in.getBoolean("is_task", false);
        int snoozedMinutesTasks = in.getInt("snoozed_minutes_tasks", 0);
        boolean isBirthday = in.getBoolean("is_birthday", false);
        int snoozedMinutesBirthdays = in.getInt("snoozed_minutes_birthdays", 0);
        long lastAlarmTime = in.getLong("last_alarm_time", 0);
        // Not used here except to be handed on to the next repetition's intent.
        boolean overwriteDnd = in.getBoolean("overwrite_dnd", false);

        // Example with repeat_max 3: the runs with counts 0, 1 and 2 play, and a run arriving with
        // count 3 stops here.
        if (alertId == null || repetitionCount >= repeatMax
                || !RepeatSoundReceiver.alertNotDismissed(context, alertId, isTask, snoozedMinutesTasks, isBirthday, snoozedMinutesBirthdays, lastAlarmTime)) {
            RepeatSoundReceiver.cancelRepeatingAlarms(context);
            return Result.success();
        }

        RepeatSoundReceiver.playSound(ringtone, context);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // vibrationLength is in milliseconds; a zero or negative length skips vibration.
        if (vibration != 0 && vibrator != null && vibrationLength > 0) {
            vibrator.vibrate(vibrationLength);
        }

        // The next repetition comes repeat_time minutes later, under the receiver's request code.
        if (repetitionCount + 1 < repeatMax && repeatTime > 0) {
            // Everything except the count is handed on unchanged. At count 2 with repeat_max 3,
            // the test 3 < 3 fails, so that play is the last and no alarm follows; a repeat_time
            // of 0 or less also ends the chain after this play.
            Intent next = RepeatSoundReceiver.getRepeatSoundReceiverIntent(repetitionCount + 1, repeatTime, repeatMax, ringtone,
                    vibration, vibrationLength, alertId, isTask, snoozedMinutesTasks, isBirthday, snoozedMinutesBirthdays,
                    lastAlarmTime, overwriteDnd, context);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_REPEAT_SOUND, next,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The time is counted from now, not from last_alarm_time; the long literal keeps
                // the product in long arithmetic, so repeat_time 5 gives 300000 ms.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + repeatTime * 60_000L, pendingIntent);
            }
        }
        return Result.success();
    }
}
