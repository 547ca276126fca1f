package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseCollection;

/**
 * A task list of the app's own tasks provider (TasksContract.Tasklists).
 */
public class Tasklist extends BaseCollection {

    public Tasklist() {
    }

    /**
     * Reads the task list from the cursor's current row (TasksContract.Tasklists columns).
     */
    public Tasklist fromCursor(Cursor cursor, Context context) {
        mId = cursor.getString(cursor.getColumnIndexOrThrow("tasklist_id"));
        mName = cursor.getString(cursor.getColumnIndexOrThrow("tasklist_name"));
        mColor = cursor.getInt(cursor.getColumnIndexOrThrow("tasklist_color"));
        mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("tasklist_account_name"));
        mAccountType = cursor.getString(cursor.getColumnIndexOrThrow("tasklist_account_type"));
        mVisible = cursor.getInt(cursor.getColumnIndexOrThrow("tasklist_visibility")) == 1;
        mFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("tasklist_favorite"));
        return this;
    }

    /** Stores the task list's visibility in the tasks provider. */
    @Override
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("tasklist_visibility", mVisible ? 1 : 0);
        context.getContentResolver().update(TasksContract.Tasklists.CONTENT_URI, values, "tasklist_id = ?", new String[]{mId});
    }
}
