// Plays the parts of an Android device that Robolectric leaves out for WorkManager: the job
// scheduler that starts content-triggered work when a watched URI changes, and the waiting for
// work that runs on WorkManager's threads (Worker.startWork is posted to the main looper).
package com.welmerel.device;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.List;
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
     * The job scheduler's part when content under the given URIs changes: starts the enqueued
     * work of the tag with the changed URIs and authorities, and waits until it has finished.
     */
    public static List<WorkInfo> changeContent(Context context, String tag, Uri... changed) {
        WorkerParameters.RuntimeExtras extras = new WorkerParameters.RuntimeExtras();
        extras.triggeredContentUris = new ArrayList<>();
        extras.triggeredContentAuthorities = new ArrayList<>();
        for (Uri uri : changed) {
            extras.triggeredContentUris.add(uri);
            if (!extras.triggeredContentAuthorities.contains(uri.getAuthority())) {
                extras.triggeredContentAuthorities.add(uri.getAuthority());
            }
        }
        List<WorkInfo> done = new ArrayList<>();
        for (WorkInfo info : workByTag(context, tag)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance(context).startWork(info.getId().toString(), extras);
                done.add(awaitWork(context, info.getId()));
            }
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
