/*
 * Holds one category attached to an item. fromCursor fills the fields from a row of the
 * item-categories table, finding each column by name, so any projection that contains those names
 * works. getItemSaveContentProviderOperation turns the stored name, colour and sort order into an
 * insert that attaches the category to a given task.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;

/**
 * A category given to one item (TasksContract.Categories.ITEMS_URI): its name and colour.
 */
public class Category {

    private String mItemId;
    private boolean mTask;
    private String mName;
    private int mColor;
    private int mSortOrder;

    /** Reads the category from the cursor's current row. */
    public Category fromCursor(Cursor cursor) {
        // These are the names of TasksContract.Categories.ItemColumns, looked up by name rather
        // than by that class's indexes.
        mItemId = cursor.getString(cursor.getColumnIndex("itemId"));
        // The flag is stored as an int: 0 means an event, and any other value means a task.
        mTask = cursor.getInt(cursor.getColumnIndex("isTask")) != 0;
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mColor = cursor.getInt(cursor.getColumnIndex("color"));
        mSortOrder = cursor.getInt(cursor.getColumnIndex("sortOrder"));
        return this;
    }

    /**
     * Returns the insert that gives this category to the task.
     */
    public CalendarOperation getItemSaveContentProviderOperation(Task task) {
        // The item id is taken from the task argument, not from mItemId, and isTask is always
        // written as 1. A category read from any row is therefore attached to the given task.
        ContentProviderOperation operation = ContentProviderOperation.newInsert(TasksContract.Categories.ITEMS_URI)
                .withValue("itemId", task.getItemId())
                .withValue("isTask", 1)
                .withValue("name", mName)
                .withValue("color", mColor)
                .withValue("sortOrder", mSortOrder)
                .build();
        return new CalendarOperation(operation, CalendarOperation.INSERT, this, true, true);
    }

    public String getItemId() {
        return mItemId;
    }

    public String getName() {
        return mName;
    }

    public int getColor() {
        return mColor;
    }
}
