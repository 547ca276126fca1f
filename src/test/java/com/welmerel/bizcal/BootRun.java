package com.welmerel.bizcal;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.welmerel.device.Device;

import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: the system's boot broadcast reaches BizCalReceiver;
 * prints the alarms its work set (the launcher prints the work).
 */
public class BootRun implements Runnable {

    @Override
    public void run() {
        Application app = ApplicationProvider.getApplicationContext();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Device.awaitWorkByTag(app, BizCalReceiverWorker.class.getName());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at " + new java.util.Date(alarm.getTriggerAtMs()));
        }
    }
}
