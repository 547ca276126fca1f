/*
 * Holds one attendee of a calendar event and moves it between the provider's Attendees table and
 * the app: fromCursor reads a row, save inserts or updates it. An id of -1 marks a row not yet in
 * the provider, and the event id set on the attendee decides which event save attaches it to.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * One attendee row of an event (CalendarContract.Attendees); status and relationship use the
 * provider's ATTENDEE_STATUS_* and RELATIONSHIP_* values.
 */
public class EventAttendee {

    /**
     * -1 until read from a row or inserted; save picks insert or update on it.
     */
    private long mAttendeeId = -1;
    /**
     * Kept as a string and parsed to a number in save, so it must hold a numeric event id by then.
     */
    private String mEventId;
    private String mName;
    private String mEmail;
    private int mStatus;
    private int mRelationship;
    private int mType;

    /**
     * Reads the attendee from the cursor's current Attendees row.
     */
    public EventAttendee fromCursor(Cursor cursor) {
        // getColumnIndexOrThrow makes a cursor lacking any of these columns fail here instead of
        // reading a wrong column.
        mAttendeeId = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Attendees._ID));
        mEventId = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Attendees.EVENT_ID));
        mName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME));
        mEmail = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_STATUS));
        mRelationship = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));
        mType = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_TYPE));
        return this;
    }

    /**
     * Writes the attendee to its event: a new row for id -1 (the new id is kept), else an update of
     * its row.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, Long.parseLong(mEventId));
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, mName);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, mEmail);
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, mStatus);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, mRelationship);
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, mType);
        // After a successful insert the new id is kept, so saving the same object again updates
        // that row instead of adding another; a null URI leaves the id at -1.
        if (mAttendeeId == -1) {
            Uri uri = context.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, values);
            if (uri != null) {
                mAttendeeId = Long.parseLong(uri.getLastPathSegment());
            }
        } else {
            // Updates by row id and rewrites the event id as well, so a changed event id moves the
            // row to that event.
            context.getContentResolver().update(CalendarContract.Attendees.CONTENT_URI, values,
                    CalendarContract.Attendees._ID + " = ?", new String[]{String.valueOf(mAttendeeId)});
        }
    }

    public void setAttendeeId(long attendeeId) {
        mAttendeeId = attendeeId;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getRelationship() {
        return mRelationship;
    }

    public void setRelationship(int relationship) {
        mRelationship = relationship;
    }

    public void setType(int type) {
        mType = type;
    }
}
