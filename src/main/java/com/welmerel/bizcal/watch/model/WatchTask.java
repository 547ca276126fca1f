/*
 * Adds a task's done flag and priority to the watch item; fromMinimalBaseItem first fills the
 * shared fields and works out the days, then copies these two from a MinimalTask.
 */
package com.welmerel.bizcal.watch.model;

import java.util.Calendar;

/**
 * A task on the watch: done status and priority (0 = none).
 */
public class WatchTask extends WatchBaseItem {
    protected boolean status;
    protected int priority;

    public boolean getStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
    public int getPriority() { return priority; }

    @Override
    public void fromMinimalBaseItem(MinimalBaseItem item, Calendar calendar) {
        super.fromMinimalBaseItem(item, calendar);
        // Any other compact type leaves status and priority as they were.
        if (item instanceof MinimalTask) {
            status = ((MinimalTask) item).getStatus();
            priority = ((MinimalTask) item).getPriority();
        }
    }
}
