/*
 * Handles watch alert notification actions: snooze, clear, open on phone and check off a task.
 * Each action reads a JSON item from the intent, may rebuild it as a full watch model, and passes
 * it to a SendMessage thread under a path that names the action. SendMessage reports back through
 * isDeviceConnectedResult, and the service only reacts by warning about a lost connection. Toasts
 * are posted to the main looper because IntentService runs onHandleIntent on a worker thread, and
 * SendMessage calls back from its own thread.
 */
package com.welmerel.bizcal.watch.alerts;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.misc.ConnectionInfoListener;
import com.welmerel.bizcal.watch.misc.SendMessage;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.MinimalTask;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchBirthday;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;

import java.util.Calendar;

public class WatchAlertActionService extends IntentService implements ConnectionInfoListener {

    public WatchAlertActionService() {
        super(WatchAlertActionService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored, and an action matching none of the cases below
        // also does nothing.
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        switch (action) {
            case "snooze":
                String item = intent.getStringExtra("extra_item");
                int snooze = WatchSettingsHelper.ReminderSnooze.getSnoozeAll(this);
                // The snooze setting is appended to the path while the item JSON is passed on
                // unchanged as the payload, so a setting of 10 gives the path /snooze_alert/10.
                new SendMessage("/snooze_alert/" + snooze, item, this, this).start();
                break;
            case "clear":
                String itemToClear = intent.getStringExtra("extra_item");
                // No listener is passed, so a failed clear is never reported to the user.
                new SendMessage("/clear_alert", itemToClear, null, this).start();
                break;
            case "open_on_phone":
                String itemString = intent.getStringExtra("extra_item");
                MinimalBaseItem minimalItem = WatchModelUtil.getGson().fromJson(itemString, MinimalBaseItem.class);
                WatchBaseItem itemToSend;
                Calendar calendar = Calendar.getInstance();
                // Any parsed item that is neither an event nor a task, including a null result
                // from parsing, ends up in the birthday branch.
                if (minimalItem instanceof MinimalEvent) {
                    itemToSend = new WatchEvent();
                    itemToSend.fromMinimalBaseItem(minimalItem, calendar);
                } else if (minimalItem instanceof MinimalTask) {
                    itemToSend = new WatchTask();
                    itemToSend.fromMinimalBaseItem(minimalItem, calendar);
                } else {
                    itemToSend = new WatchBirthday();
                    itemToSend.fromMinimalBaseItem(minimalItem, calendar);
                }
                String itemToSendString = WatchModelUtil.getGson().toJson(itemToSend);
                new SendMessage("/open_on_phone", itemToSendString, WatchAlertActionService.this, WatchAlertActionService.this).start();
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(WatchAlertActionService.this, R.string.opening_on_phone, Toast.LENGTH_SHORT).show());
                break;
            case "check_task":
                String taskString = intent.getStringExtra("task");
                MinimalTask minimalTask = WatchModelUtil.getGson().fromJson(taskString, MinimalTask.class);
                WatchTask checkedTask = new WatchTask();
                checkedTask.fromMinimalBaseItem(minimalTask, Calendar.getInstance());
                // The task is rebuilt from its minimal form and marked done before it is sent, but
                // the alert is cleared with the original JSON, not the updated one.
                checkedTask.setStatus(true);
                String updatedTaskString = WatchModelUtil.getGson().toJson(checkedTask);
                new SendMessage("/update_checked_task", updatedTaskString, WatchAlertActionService.this, WatchAlertActionService.this).start();
                // The two threads run independently, so the update and the clear may reach the
                // connected node in either order.
                new SendMessage("/clear_alert", taskString, null, WatchAlertActionService.this).start();
                break;
        }
    }

    @Override
    public void isDeviceConnectedResult(boolean connected, String path, boolean showMessage) {
        // Only a lost connection produces a message; path and showMessage are not used here.
        if (!connected) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(WatchAlertActionService.this, R.string.connection_lost, Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void proStatusResult(boolean isPro, boolean isProUnlockedViaGoogleOne) {

    }

    @Override
    public void isPhoneAppInstalledResult(boolean installed, String path) {

    }
}
