/*
 * Refreshes the widgets from a background worker. scheduleWork stores the force-reload flag in the
 * work input and enqueues one one-time request. doWork reads the flag back, defaulting to false,
 * and calls WidgetProvider.updateAllWidgets with afterBoot always set to true.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Refreshes the widgets from a worker, as EMUI needs after boot.
 */
public class HuaweiUpdateWorker extends Worker {

    /**
     * One key is used both to write the input in scheduleWork and to read it in doWork.
     */
    private static final String EXTRA_FORCE_RELOAD = "extra_force_reload";

    public HuaweiUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueues the refresh. Throws IllegalStateException when WorkManager is not initialised.
     */
    public static void scheduleWork(Context context, boolean forceReload) {
        Data input = new Data.Builder().putBoolean(EXTRA_FORCE_RELOAD, forceReload).build();
        // The request is enqueued without a unique name, so each call queues a refresh of its own.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(HuaweiUpdateWorker.class).setInputData(input).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        WidgetProvider.updateAllWidgets(getApplicationContext(), getInputData().getBoolean(EXTRA_FORCE_RELOAD, false), true);
        // Reports success in every case; updateAllWidgets only sends a broadcast and returns.
        return Result.success();
    }
}
