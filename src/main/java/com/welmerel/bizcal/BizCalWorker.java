/*
 * Watches calendar and task content and refreshes alarms, notifications, the ongoing notification
 * and widgets when relevant rows change. scheduleWork enqueues a one-time request whose
 * content-URI triggers cover both providers and their descendant URIs. doWork filters the
 * triggered URIs through urisNeedAction and refreshes at most once per run. It then calls
 * scheduleWork again, because a one-time request fires only once and the watch would otherwise
 * stop.
 */
package com.welmerel.bizcal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.reminder.alerts.AlertWorker;
import com.welmerel.bizcal.reminder.ongoingnotification.OngoingNotificationService;
import com.welmerel.bizcal.util.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BizCalWorker extends Worker {

    /**
     * The tag both labels each request and lets scheduleWork cancel earlier ones.
     */
    private static final String TAG = BizCalWorker.class.getName();

    public static void scheduleWork(Context context, boolean deleteExisting) {
        try {
            if (deleteExisting) {
                // Cancelling first avoids stacked watchers when the watch is restarted from
                // outside. doWork passes false because its own request is finishing.
                WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
            }

            //noinspection unchecked
            OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(BizCalWorker.class);
            // The true flag also triggers for descendant URIs. Work starts after 1 s with no
            // further change, and waits no longer than 5 s when changes keep arriving.
            Constraints constraints = new Constraints.Builder()
                    .addContentUriTrigger(CalendarContract.CONTENT_URI, true)
                    .addContentUriTrigger(TasksContract.CONTENT_URI, true)
                    .setTriggerContentUpdateDelay(1000, TimeUnit.MILLISECONDS)
                    .setTriggerContentMaxDelay(5000, TimeUnit.MILLISECONDS)
                    .build();

            workBuilder.setConstraints(constraints);
            workBuilder.addTag(TAG);
            WorkManager.getInstance(context).enqueue(workBuilder.build());
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    public BizCalWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Nothing is refreshed when every triggered URI lies under an excluded path.
        if (urisNeedAction(getTriggeredContentUris())) {
            // The break limits the refresh to one pass, even when both the calendar and tasks
            // authorities changed.
            for (String authority : getTriggeredContentAuthorities()) {
                if (authority != null && (authority.equals(CalendarContract.AUTHORITY) || authority.equals(TasksContract.AUTHORITY))) {
                    Context context = getApplicationContext();
                    AlertWorker.scheduleAlarm(context);
                    AlertWorker.updateNotifications(context);
                    OngoingNotificationService.updateOngoingNotification(context, new Intent());
                    WidgetProvider.updateAllWidgets(context, false, false);
                    break;
                }
            }

        }

        // The watch is re-armed on every run, including runs that did nothing.
        scheduleWork(getApplicationContext(), false);
        return Result.success();
    }

    /**
     * Returns false for a null or empty list and skips null entries. Example: [.../history/5,
     * .../events/3] gives true through the second URI.
     */
    public static boolean urisNeedAction(@Nullable List<Uri> uris) {
        if (uris != null && !uris.isEmpty()) {
            for (Uri uri : uris) {
                if (uri != null && uriNeedsAction(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean uriNeedsAction(Uri uri) {
        // Returns true when the path is null or contains none of the listed segments. Example:
        // "/tasks/12" gives true, "/task_attachments/4" gives false. The match is by substring, so
        // "/historyx/1" is excluded as well.
        return uri.getPath() == null || !(uri.getPath() != null && (uri.getPath().contains("/history") || uri.getPath().contains("/templates") | uri.getPath().contains("/event_attachments") || uri.getPath().contains("/task_attachments") || uri.getPath().contains("/collectiongroups") || uri.getPath().contains("/locations")));

    }
}
