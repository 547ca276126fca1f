package com.welmerel.bizcal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system and app broadcasts that BizCalReceiverWorker acts on (boot, time, time
 * zone, date, user present, settings and task provider changes) and hands each one to it.
 */
public class BizCalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            BizCalReceiverWorker.scheduleWork(context, intent.getAction());
        }
    }
}
