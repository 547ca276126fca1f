package com.welmerel.bizcal.reminder.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that AlertWorker sets and hands their action to AlertWorker.
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlertWorker.enqueueWork(context, intent.getAction());
    }
}
