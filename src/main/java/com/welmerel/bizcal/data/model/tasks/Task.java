/*
 * Models a task of the app's tasks provider and moves it between cursor rows and the provider.
 * fromCursor reads a row that joins task and task-list columns; save writes the task's own columns
 * back, inserting when there is no id yet; saveStatus writes only the completion state. Reminders
 * and subtasks are loaded on demand by the task id, and the subtask list is kept for the
 * no-argument getSubTasks.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A task of the tasks provider. A task without a due date has the start Long.MAX_VALUE; a
 * top-level task has no parent id.
 */
public class Task extends BaseItem {

    /**
     * Null for a top-level task; save writes it as an empty string and fromCursor maps an empty
     * string back to null, so the round trip keeps null.
     */
    private String mParentTaskId;
    private int mPriority;
    /**
     * True when completed; stored as task_status 1.
     */
    private boolean mStatus;
    /**
     * Visibility of the task's list; true until a row says otherwise.
     */
    private boolean mCollectionVisible = true;
    private boolean mHasSubTasks;

    /**
     * transient keeps these out of Java serialization and default Gson output; they live only with
     * the loaded object.
     */
    private transient ArrayList mSubTasks;
    private transient boolean mParentWithoutDueDate;

    public Task() {
        // Marks a new task as having no due date until fromCursor or a caller sets one.
        mDtstart = Long.MAX_VALUE;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column reads as 0, so a row without task_duedate gives a start of 0, not
        // Long.MAX_VALUE.
        return index < 0 ? 0 : cursor.getLong(index);
    }

    @Override
    public BaseItem fromCursor(Cursor cursor, Context context) {
        // An unmoved cursor is moved to its first row and an empty one leaves the task unchanged;
        // a cursor already on a row is read where it stands.
        if (cursor.isBeforeFirst() && !cursor.moveToFirst()) {
            return this;
        }
        mItemId = string(cursor, "task_id");
        mCollectionId = string(cursor, "tasklist_id");
        mCollectionName = string(cursor, "tasklist_name");
        mAccountName = string(cursor, "tasklist_account_name");
        mAccountType = string(cursor, "tasklist_account_type");
        mColor = (int) number(cursor, "tasklist_color");
        mCollectionVisible = number(cursor, "tasklist_visibility") != 0;
        String parent = string(cursor, "task_parent_id");
        // Null and empty both mean the task has no parent.
        mParentTaskId = parent == null || parent.isEmpty() ? null : parent;
        mTitle = string(cursor, "task_title");
        mDescription = string(cursor, "task_description");
        mLocation = string(cursor, "task_location");
        mLinkedContact = string(cursor, "task_linked_contact");
        mDtstart = number(cursor, "task_duedate");
        mAllDay = number(cursor, "task_allday") != 0;
        mTimeZone = string(cursor, "task_timezone");
        mRrule = string(cursor, "task_rrule");
        // The due day and minute come ready-made from the provider columns rather than being
        // computed from the due date.
        mStartDay = (int) number(cursor, "task_dueday");
        mStartMinute = (int) number(cursor, "task_dueminute");
        mPriority = (int) number(cursor, "task_priority");
        mStatus = number(cursor, "task_status") != 0;
        mHasSubTasks = number(cursor, "task_has_subtasks") != 0;
        mHasReminders = number(cursor, "task_has_reminders") != 0;
        return this;
    }

    /**
     * Inserts the task (mode -1, or a task without id) or updates it; a new task takes its new id.
     */
    @Override
    public void save(Context context, int mode, Object cookie) {
        ContentValues values = new ContentValues();
        values.put("tasklist_id", mCollectionId);
        values.put("task_parent_id", mParentTaskId == null ? "" : mParentTaskId);
        values.put("task_title", mTitle);
        values.put("task_description", mDescription);
        values.put("task_location", mLocation);
        values.put("task_linked_contact", mLinkedContact);
        values.put("task_duedate", mDtstart);
        values.put("task_allday", mAllDay ? 1 : 0);
        values.put("task_timezone", mTimeZone);
        values.put("task_rrule", mRrule);
        values.put("task_priority", mPriority);
        values.put("task_status", mStatus ? 1 : 0);
        ContentResolver resolver = context.getContentResolver();
        // Mode -1 forces an insert even when an id is set, so a copy is written as a new task;
        // otherwise a null or empty id also means the task is new.
        if (mode == -1 || mItemId == null || mItemId.isEmpty()) {
            Uri uri = resolver.insert(TasksContract.Tasks.CONTENT_URI, values);
            if (uri != null) {
                // The new id is the URI's last segment; a null URI leaves the id unset, so a later
                // save inserts again.
                mItemId = uri.getLastPathSegment();
            }
        } else {
            // Updates the single row addressed by the id appended to the tasks URI.
            resolver.update(Uri.withAppendedPath(TasksContract.Tasks.CONTENT_URI, mItemId), values, null, null);
        }
    }

    /**
     * Sets the status and writes it, with the completion time, to the provider.
     */
    public void saveStatus(Context context, boolean status) {
        mStatus = status;
        ContentValues values = new ContentValues();
        values.put("task_status", status ? 1 : 0);
        // Completing stamps the current time; reopening clears the completion date to null.
        values.put("task_completed_date", status ? System.currentTimeMillis() : null);
        // Writes only status and completion date; other edits of the object stay unsaved until
        // save.
        context.getContentResolver().update(Uri.withAppendedPath(TasksContract.Tasks.CONTENT_URI, mItemId), values, null, null);
    }

    @Override
    public List getReminders(ContentResolver contentResolver) {
        ArrayList<TaskReminder> reminders = new ArrayList<>();
        // Selects reminders by task id; a null cursor gives an empty list.
        Cursor cursor = contentResolver.query(TasksContract.Reminders.CONTENT_URI, null, "task_id = ?", new String[]{mItemId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reminders.add(new TaskReminder().fromCursor(cursor));
            }
            cursor.close();
        }
        return reminders;
    }

    /**
     * Loads the subtasks (in due order) and keeps them for {@link #getSubTasks()}.
     */
    public ArrayList getSubTasks(Context context) {
        // Each call replaces the kept list with a fresh query, so it reflects the provider at that
        // moment.
        mSubTasks = new ArrayList();
        Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, "task_parent_id = ?",
                new String[]{mItemId}, TaskLoaderHelper.getTaskSortOrder(0));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mSubTasks.add(new Task().fromCursor(cursor, context));
            }
            cursor.close();
        }
        return mSubTasks;
    }

    /** Returns the subtasks last loaded by {@link #getSubTasks(Context)}, or an empty list. */
    public ArrayList getSubTasks() {
        // The empty list is new on each call and not kept, so adding to it changes nothing the
        // task holds.
        return mSubTasks != null ? mSubTasks : new ArrayList();
    }

    public String getParentTaskId() {
        return mParentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        mParentTaskId = parentTaskId;
    }

    public boolean isHasSubTasks() {
        return mHasSubTasks;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public boolean isStatus() {
        return mStatus;
    }

    public void setStatus(boolean status) {
        mStatus = status;
    }

    public boolean isCollectionVisible() {
        return mCollectionVisible;
    }

    public boolean isParentWithoutDueDate() {
        return mParentWithoutDueDate;
    }

    /**
     * Only set and read by callers; neither fromCursor nor save touches it.
     */
    public void setParentWithoutDueDate(boolean parentWithoutDueDate) {
        mParentWithoutDueDate = parentWithoutDueDate;
    }
}
