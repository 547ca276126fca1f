// Plays the parts of an Android device that Robolectric leaves out for WorkManager: the job
// scheduler that starts content-triggered work when a watched URI changes, and the waiting for
// work that runs on WorkManager's threads (Worker.startWork is posted to the main looper).
package com.welmerel.device;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    private static final long TIMEOUT_MS = 20_000;

    private Device() {}

    /** Runs the main looper until the given work has finished; returns its final state. */
    public static WorkInfo awaitWork(Context context, UUID id) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = get(context, id);
            if (info != null && info.getState().isFinished()) {
                shadowOf(Looper.getMainLooper()).idle();
                return info;
            }
            sleep();
        }
        throw new AssertionError("work " + id + " did not finish");
    }

    /** Runs the main looper until every work of the tag has finished. */
    public static List<WorkInfo> awaitWorkByTag(Context context, String tag) {
        List<WorkInfo> done = new ArrayList<>();
        for (WorkInfo info : workByTag(context, tag)) {
            done.add(awaitWork(context, info.getId()));
        }
        return done;
    }

    /**
     * The job scheduler's part for content-URI triggers: watches the trigger URIs of the pending
     * jobs, runs the change, and starts each job whose URIs saw a change with the changed URIs and
     * authorities (as JobScheduler hands them to WorkManager); waits until that work has finished.
     */
    public static List<WorkInfo> changeContent(Context context, Runnable change) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        Map<JobInfo, List<Uri>> changes = new LinkedHashMap<>();
        List<ContentObserver> observers = new ArrayList<>();
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getTriggerContentUris() == null) {
                continue;
            }
            List<Uri> seen = new ArrayList<>();
            changes.put(job, seen);
            for (JobInfo.TriggerContentUri trigger : job.getTriggerContentUris()) {
                ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        if (uri != null && !seen.contains(uri)) {
                            seen.add(uri);
                        }
                    }
                };
                boolean descendants = (trigger.getFlags() & JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS) != 0;
                context.getContentResolver().registerContentObserver(trigger.getUri(), descendants, observer);
                observers.add(observer);
            }
        }
        change.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (ContentObserver observer : observers) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        List<WorkInfo> done = new ArrayList<>();
        for (Map.Entry<JobInfo, List<Uri>> entry : changes.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            WorkerParameters.RuntimeExtras extras = new WorkerParameters.RuntimeExtras();
            extras.triggeredContentUris = new ArrayList<>(entry.getValue());
            extras.triggeredContentAuthorities = new ArrayList<>();
            for (Uri uri : entry.getValue()) {
                if (!extras.triggeredContentAuthorities.contains(uri.getAuthority())) {
                    extras.triggeredContentAuthorities.add(uri.getAuthority());
                }
            }
            String workSpecId = entry.getKey().getExtras().getString("EXTRA_WORK_SPEC_ID");
            jobs.cancel(entry.getKey().getId());
            WorkManagerImpl.getInstance(context).startWork(workSpecId, extras);
            done.add(awaitWork(context, UUID.fromString(workSpecId)));
        }
        return done;
    }

    /** All work of the tag, in any state. */
    public static List<WorkInfo> workByTag(Context context, String tag) {
        try {
            return WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static WorkInfo get(Context context, UUID id) {
        try {
            return WorkManager.getInstance(context).getWorkInfoById(id).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
