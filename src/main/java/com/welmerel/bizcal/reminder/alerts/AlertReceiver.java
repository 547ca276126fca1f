package com.welmerel.bizcal.reminder.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that AlertWorker sets and hands their action to AlertWorker; a swiped-away
 * reminder notification's intent dismisses its reminder.
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AlertWorker.ACTION_DISMISS.equals(intent.getAction())) {
            AlertWorker.dismiss(context, intent.getData());
        } else {
            AlertWorker.enqueueWork(context, intent.getAction());
        }
    }
}
