/*
 * Runs broadcast-driven follow-up work off the main thread. scheduleWork stores an intent action
 * string in the input data of a one-time WorkManager request, and doWork reads it back and passes
 * it to performActions. Every request shares one unique work name, so each new action is chained
 * behind unfinished ones instead of being dropped. performActions refreshes the widgets for the
 * listed time, date, unlock and change actions. For boot completion or a time zone change it also
 * enqueues the provider time zone update and resets periodic task and event sync for the loaded
 * users.
 */
package com.welmerel.bizcal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.appwidgets.provider.HuaweiUpdateWorker;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.provider.ProviderTimeZoneUpdateWorker;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.sync.noos.UserManagerHelper;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;
import com.welmerel.bizcal.util.SyncUtil;

import java.util.List;

public class BizCalReceiverWorker extends Worker {

    public static void scheduleWork(Context context, String intentAction) {
        //noinspection unchecked
        OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(BizCalReceiverWorker.class);
        // The key must match the one read in doWork; with a different key doWork would read null
        // and do nothing.
        Data input = new Data.Builder().putString("extra_biz_cal_receiver_action", intentAction).build();
        workBuilder.addTag(BizCalReceiverWorker.class.getName());
        workBuilder.setInputData(input);
        try {
            // Using the class name as the unique name puts all receiver actions in one chain.
            // APPEND_OR_REPLACE runs the new request after unfinished work, or starts a fresh
            // chain if the earlier work failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(BizCalReceiverWorker.class.getName(), ExistingWorkPolicy.APPEND_OR_REPLACE, workBuilder.build());
        } catch (IllegalStateException e) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager is not
            // initialized; the exception is logged, so the action is lost but the caller keeps
            // running.
            LogUtil.logException(e);
        }
    }

    public BizCalReceiverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String intentAction = getInputData().getString("extra_biz_cal_receiver_action");
        // A request without the action still reports success, so WorkManager does not retry it.
        if (intentAction == null) {
            return Result.success();
        }

        performActions(getApplicationContext(), intentAction);
        return Result.success();
    }

    private static void performActions(Context context, String intentAction) {
        // Boot completion is not in this list; it gets its own widget refresh below, with the
        // third argument set to true.
        switch (intentAction) {
            case "com.welmerel.bizcal.SETTINGS_CHANGED":
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_USER_PRESENT:
            case Intent.ACTION_DATE_CHANGED:
            case "com.welmerel.bizcal.TASK_PROVIDER_CHANGED":
                WidgetProvider.updateAllWidgets(context, false, false);
                break;
        }

        // On boot the birthday alarm and push notification are scheduled again. The widget refresh
        // goes through HuaweiUpdateWorker when EventUtil.deviceHasEmuiRom() is true, and directly
        // otherwise.
        if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            BirthdayUtil.setUpdateBirthdaysAlarm(context);
            PushNotificationsUtil.schedulePushNotification(context);
            if (EventUtil.deviceHasEmuiRom()) {
                try {
                    HuaweiUpdateWorker.scheduleWork(context, false);
                } catch (IllegalStateException e) {
                    LogUtil.logException(e);
                }
            } else {
                WidgetProvider.updateAllWidgets(context, false, true);
            }
        } else if (!intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // Every other action ends here, so for example ACTION_TIME_CHANGED only refreshes
            // widgets.
            return;
        }

        // Only time zone changes and boot completion reach this point
        ProviderTimeZoneUpdateWorker.enqueueWork(context, intentAction);

        UserManagerHelper managerHelper = new UserManagerHelper(context);
        // The same user list drives both sync setups below, each with its own frequency from
        // Settings.Maintenance.
        List users = managerHelper.loadAllUsersFromAccounts(context);
        SyncUtil.setPeriodicTaskSync(context, Settings.Maintenance.getSyncPeriodicFrequency(context), users);
        SyncUtil.setPeriodicEventSync(context, Settings.Maintenance.getSyncPeriodicEventsFrequency(context), users);
    }
}
