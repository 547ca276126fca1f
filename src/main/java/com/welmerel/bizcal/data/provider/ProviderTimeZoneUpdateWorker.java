/*
 * A WorkManager job that reads the calendar provider's time zone type from CalendarCache. Unless
 * that type is home, it writes the device's current zone id as the instances time zone. The
 * broadcast action given at enqueue time travels in the input data and is used only in the final
 * log line. Failures are logged and still reported as success, so the work is not retried.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.CalendarCache;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.util.LogUtil;

import java.util.TimeZone;

/**
 * Tells the calendar provider the device's time zone after boot or a time zone change, so its
 * instances follow the device when the user has not fixed a home time zone.
 */
public class ProviderTimeZoneUpdateWorker extends Worker {

    private static final String EXTRA_ACTION = "extra_action";

    public ProviderTimeZoneUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueues the update for the broadcast action that asked for it.
     */
    public static void enqueueWork(Context context, String action) {
        Data input = new Data.Builder().putString(EXTRA_ACTION, action).build();
        // WorkManager.getInstance throws IllegalStateException when WorkManager is not
        // initialised; the request is then dropped after logging.
        try {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(ProviderTimeZoneUpdateWorker.class).setInputData(input).build());
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String type = null;
        try (Cursor cursor = context.getContentResolver().query(CalendarCache.URI, new String[] {CalendarCache.VALUE},
                CalendarCache.KEY + "=?", new String[] {CalendarCache.KEY_TIMEZONE_TYPE}, null)) {
            if (cursor == null) {
                // No cursor means the provider could not be reached, so nothing is written.
                return Result.success();
            }
            if (cursor.moveToFirst()) {
                type = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            LogUtil.logException(e);
            return Result.success();
        }
        // A missing row leaves type null, which also counts as not home, so the device zone is
        // written.
        if (!CalendarCache.TIMEZONE_TYPE_HOME.equals(type)) {
            ContentValues values = new ContentValues();
            values.put(CalendarCache.VALUE, TimeZone.getDefault().getID());
            try {
                // Only the instances time zone key is updated; the type key keeps the value that
                // was read.
                context.getContentResolver().update(CalendarCache.URI, values, CalendarCache.KEY + "=?",
                        new String[] {CalendarCache.KEY_TIMEZONE_INSTANCES});
            } catch (RuntimeException e) {
                LogUtil.logException(e);
            }
        }
        LogUtil.log(ProviderTimeZoneUpdateWorker.class.getSimpleName(), "Time zone checked after " + getInputData().getString(EXTRA_ACTION));
        return Result.success();
    }
}
