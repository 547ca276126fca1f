package com.welmerel.bizcal.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

/**
 * An item shown in the calendar views: an event or a task. The fields are what Gson writes when
 * items are exported.
 */
public abstract class BaseItem {

    protected String mItemId = "";
    protected String mCollectionId;
    protected String mCollectionName;
    protected String mAccountName;
    protected String mAccountType;
    protected int mColor;

    protected String mTitle;
    protected String mDescription;
    protected String mLocation;
    protected String mLinkedContact;

    protected long mDtstart;
    protected boolean mAllDay;
    protected String mTimeZone;
    protected String mRrule;
    protected int mStartDay;
    protected int mStartMinute;

    protected boolean mHasReminders;

    /**
     * Reads the item from the cursor's current row; a cursor before its first row is moved to it
     * first.
     */
    public abstract BaseItem fromCursor(Cursor cursor, Context context);

    /** Returns the item's reminders. */
    public abstract List getReminders(ContentResolver contentResolver);

    /**
     * Writes the item to its provider. Mode -1 stores it as a new item; an event takes the
     * recurrence scope of the change here. The cookie is handed to the write's listener.
     */
    public abstract void save(Context context, int mode, Object cookie);

    public String getId() {
        return mItemId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public void setCollectionId(String collectionId) {
        mCollectionId = collectionId;
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public int getColor() {
        return mColor;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getLinkedContact() {
        return mLinkedContact;
    }

    public void setLinkedContact(String linkedContact) {
        mLinkedContact = linkedContact;
    }

    public long getDtstart() {
        return mDtstart;
    }

    public void setDtstart(long dtstart) {
        mDtstart = dtstart;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    public void setAllDay(boolean allDay) {
        mAllDay = allDay;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public String getRrule() {
        return mRrule;
    }

    public void setRrule(String rrule) {
        mRrule = rrule;
    }

    public int getStartDay() {
        return mStartDay;
    }

    public int getStartMinute() {
        return mStartMinute;
    }

    public boolean isHasReminders() {
        return mHasReminders;
    }
}
