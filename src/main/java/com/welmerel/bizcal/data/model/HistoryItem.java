package com.welmerel.bizcal.data.model;

import android.database.Cursor;

/**
 * One remembered input (a title, location, attendee, emoticon or time zone) of a history type,
 * with how often and when it was last used.
 */
public class HistoryItem {

    private long mId = -1;
    private int mType;
    private String mContent;
    private int mCount;
    private long mTimestamp;

    public HistoryItem() {
    }

    public HistoryItem(int type, String content) {
        mType = type;
        mContent = content;
    }

    /**
     * Reads the item from the current row of a cursor of {@link com.welmerel.bizcal.data.ops.HistoryManager}.
     */
    public void fromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        mContent = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        mCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        mTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public String getContent() {
        return mContent;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
