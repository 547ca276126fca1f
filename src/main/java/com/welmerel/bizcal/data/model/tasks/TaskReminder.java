/*
 * Holds one reminder of a task and copies it between a tasks-provider row and the app: fromCursor
 * reads the row's reminder columns, and save inserts the reminder or updates it by its id. A null
 * reminder id marks a reminder not yet stored, and the item id ties it to its task.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bc2contract.TasksContract;

/**
 * A reminder of a task; the item id is the task's id.
 */
public class TaskReminder {

    /**
     * Null until read from a row or inserted; save picks insert or update on it.
     */
    private String mReminderId;
    private String mItemId;
    private int mMethod;
    private int mMinutes;
    /**
     * Alarm time as read from and written to reminder_alarm_time; nothing here derives it from the
     * minutes.
     */
    private long mAlarmTime;
    private int mSnoozedMinutes;
    private int mStatus;

    /** Reads the reminder from the cursor's current row. */
    public TaskReminder fromCursor(Cursor cursor) {
        // getColumnIndex gives -1 for a missing column, so the cursor must carry every one of
        // these reminder columns.
        mReminderId = cursor.getString(cursor.getColumnIndex("reminder_id"));
        mItemId = cursor.getString(cursor.getColumnIndex("task_id"));
        mMethod = cursor.getInt(cursor.getColumnIndex("reminder_method"));
        mMinutes = cursor.getInt(cursor.getColumnIndex("reminder_minutes"));
        mAlarmTime = cursor.getLong(cursor.getColumnIndex("reminder_alarm_time"));
        mSnoozedMinutes = cursor.getInt(cursor.getColumnIndex("reminder_snoozed_minutes"));
        mStatus = cursor.getInt(cursor.getColumnIndex("reminder_status"));
        return this;
    }

    /** Inserts the reminder, or updates it when it has an id. */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("task_id", mItemId);
        values.put("reminder_method", mMethod);
        values.put("reminder_minutes", mMinutes);
        values.put("reminder_alarm_time", mAlarmTime);
        values.put("reminder_snoozed_minutes", mSnoozedMinutes);
        values.put("reminder_status", mStatus);
        // After an insert the new id is kept, so saving again updates the same row; a null URI
        // leaves the id null and the next save inserts again.
        if (mReminderId == null) {
            Uri uri = context.getContentResolver().insert(TasksContract.Reminders.CONTENT_URI, values);
            if (uri != null) {
                mReminderId = uri.getLastPathSegment();
            }
        } else {
            // Updates the row addressed by the reminder id appended to the reminders URI,
            // rewriting the task id as well.
            context.getContentResolver().update(Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, mReminderId), values, null, null);
        }
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public int getMinutes() {
        return mMinutes;
    }

    public void setMinutes(int minutes) {
        mMinutes = minutes;
    }

    public long getAlarmTime() {
        return mAlarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        mAlarmTime = alarmTime;
    }

    public int getSnoozedMinutes() {
        return mSnoozedMinutes;
    }

    public void setSnoozedMinutes(int snoozedMinutes) {
        mSnoozedMinutes = snoozedMinutes;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
