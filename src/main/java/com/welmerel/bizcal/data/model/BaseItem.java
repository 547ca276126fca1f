package com.welmerel.bizcal.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.util.Util;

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

    // The item's place in the views: its instance times, last day and minute, and its column among
    // overlapping items (EventUtil.computePositions).
    protected long mBegin;
    protected long mEnd;
    protected int mEndDay;
    protected int mEndMinute;
    protected transient int mColumn;
    protected transient int mMaxColumns = 1;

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

    public long getBegin() {
        return mBegin;
    }

    public long getEnd() {
        return mEnd;
    }

    public int getEndDay() {
        return mEndDay;
    }

    public int getEndMinute() {
        return mEndMinute;
    }

    /** The begin of the item's first day; the items here are never split per day. */
    public long getMultiDayOriginalBegin() {
        return mBegin;
    }

    public int getMultiDayOriginalStartDay() {
        return mStartDay;
    }

    public boolean isMultiDayDuplicate() {
        return false;
    }

    /** A timed item that runs from one midnight to a later one, as Exchange stores all-day events. */
    public boolean isExchangeAllDay() {
        return !mAllDay && mEnd > mBegin && mStartMinute == 0 && mEndMinute == 0 && mEndDay > mStartDay;
    }

    /** All-day items and those over whole days are drawn as lines rather than bars. */
    public boolean drawAsAllDay() {
        return mAllDay || isExchangeAllDay();
    }

    public int getColumn() {
        return mColumn;
    }

    public void setColumn(int column) {
        mColumn = column;
    }

    public int getMaxColumns() {
        return mMaxColumns;
    }

    public void setMaxColumns(int maxColumns) {
        mMaxColumns = maxColumns;
    }

    /**
     * A deep copy of the item (same id). An event copies its attendees and reminders with it when
     * asked, so the copy can be saved as an item of its own.
     */
    public BaseItem cloneItem(Context context, boolean withAttendees, boolean withReminders, boolean keepId) {
        BaseItem copy = Util.getGson().fromJson(Util.getGson().toJson(this), getClass());
        if (!keepId) {
            copy.mItemId = "";
        }
        return copy;
    }
}
