/*
 * Extends the compact item with a task's done flag and priority; fromWatchBaseItem copies the
 * shared fields first, then these two from a watch task.
 */
package com.welmerel.bizcal.watch.model;

/**
 * A task as the phone sends it: done status and priority (0 = none).
 */
public class MinimalTask extends MinimalBaseItem {
    protected boolean status;
    protected int priority;

    public boolean getStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
    public int getPriority() { return priority; }

    @Override
    public void fromWatchBaseItem(WatchBaseItem item) {
        super.fromWatchBaseItem(item);
        // A source that is not a WatchTask leaves both fields as they were.
        if (item instanceof WatchTask) {
            status = ((WatchTask) item).getStatus();
            priority = ((WatchTask) item).getPriority();
        }
    }
}
