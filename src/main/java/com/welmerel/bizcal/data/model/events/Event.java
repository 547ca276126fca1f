/*
 * Models one occurrence of a calendar-provider event for reading, editing and copying. fromCursor
 * fills it from an Instances row and works out the occurrence's start and end day and minute.
 * getAttendees and getReminders load the event's related rows on demand by the event id. cloneItem
 * copies the occurrence and snapshots those rows into the copy. save either updates the event row
 * or, in mode 0 on a series, inserts an exception and then writes the snapshotted attendees and
 * reminders under the new event id.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * An event occurrence read from the calendar provider's Instances, with its event's attendees.
 */
public class Event extends BaseItem {

    private String mSyncId;
    private String mOwnerAccount;
    private String mOrganizer;
    private int mSelfAttendeeStatus;
    /**
     * End time of the event row (DTEND), not the occurrence's end held in mEnd; written back only
     * for single events and for exceptions.
     */
    private long mDtend;
    /**
     * Duration string of a series, written back instead of DTEND when the event has a rule.
     */
    private String mDuration;
    /**
     * Null until loaded or set; once non-null, getAttendees(ContentResolver) returns it without
     * querying the provider again.
     */
    private ArrayList<EventAttendee> mAttendees;
    /**
     * Reminder {minutes, method} pairs taken by cloneItem; null means no reminders are written
     * when an exception is saved.
     */
    private ArrayList<int[]> mReminderCopies;

    /**
     * A missing column gives null, so the same reader serves projections that leave columns out.
     */
    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * A missing column and a NULL value both read as 0, so flags such as ALL_DAY and HAS_ALARM
     * then read false.
     */
    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    @SuppressWarnings("deprecation")
    private static int julianDay(long millis, TimeZone zone) {
        // Time.getJulianDay takes the offset in seconds, while TimeZone.getOffset gives
        // milliseconds at that instant, daylight saving included; hence the division by 1000.
        return Time.getJulianDay(millis, zone.getOffset(millis) / 1000);
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        // Shifts to local wall time, then takes the milliseconds into the day; adding a day before
        // the second modulo keeps instants before 1970 non-negative. Example in UTC: -60000 %
        // 86400000 = -60000, plus 86400000 = 86340000, / 60000 = minute 1439 (23:59). With an
        // offset of +2 h, 3600000 (01:00 UTC) becomes 10800000, minute 180.
        long local = millis + zone.getOffset(millis);
        return (int) ((local % 86400000L + 86400000L) % 86400000L / 60000L);
    }

    /**
     * Reads one Instances row: the occurrence's begin and end, its days and minutes (all-day ones in
     * UTC, as the provider keeps them), and its event's and calendar's columns.
     */
    @Override
    public BaseItem fromCursor(Cursor cursor, Context context) {
        // An unmoved cursor is moved to its first row and an empty one leaves the item unchanged;
        // a cursor already on a row is read where it stands.
        if (cursor.isBeforeFirst() && !cursor.moveToFirst()) {
            return this;
        }
        mItemId = string(cursor, CalendarContract.Instances.EVENT_ID);
        mCollectionId = string(cursor, CalendarContract.Instances.CALENDAR_ID);
        mCollectionName = string(cursor, CalendarContract.Instances.CALENDAR_DISPLAY_NAME);
        mAccountName = string(cursor, CalendarContract.Calendars.ACCOUNT_NAME);
        mAccountType = string(cursor, CalendarContract.Calendars.ACCOUNT_TYPE);
        mColor = (int) number(cursor, CalendarContract.Instances.DISPLAY_COLOR);
        mTitle = string(cursor, CalendarContract.Instances.TITLE);
        mDescription = string(cursor, CalendarContract.Instances.DESCRIPTION);
        mLocation = string(cursor, CalendarContract.Instances.EVENT_LOCATION);
        mDtstart = number(cursor, CalendarContract.Instances.DTSTART);
        mDtend = number(cursor, CalendarContract.Instances.DTEND);
        mDuration = string(cursor, CalendarContract.Instances.DURATION);
        mAllDay = number(cursor, CalendarContract.Instances.ALL_DAY) != 0;
        mTimeZone = string(cursor, CalendarContract.Instances.EVENT_TIMEZONE);
        mRrule = string(cursor, CalendarContract.Instances.RRULE);
        mSyncId = string(cursor, CalendarContract.Events._SYNC_ID);
        mOwnerAccount = string(cursor, CalendarContract.Instances.OWNER_ACCOUNT);
        mOrganizer = string(cursor, CalendarContract.Instances.ORGANIZER);
        mSelfAttendeeStatus = (int) number(cursor, CalendarContract.Instances.SELF_ATTENDEE_STATUS);
        mHasReminders = number(cursor, CalendarContract.Instances.HAS_ALARM) != 0;
        mBegin = number(cursor, CalendarContract.Instances.BEGIN);
        mEnd = number(cursor, CalendarContract.Instances.END);
        // All-day times are midnights in UTC, so reading them in the device zone could shift the
        // day; timed occurrences use the device's default zone.
        TimeZone zone = mAllDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        mStartDay = julianDay(mBegin, zone);
        mStartMinute = minuteOfDay(mBegin, zone);
        // An all-day event ends at the next midnight: its last day is the one before.
        mEndDay = julianDay(mAllDay && mEnd > mBegin ? mEnd - 1 : mEnd, zone);
        // All-day occurrences end at the full 1440 minutes of their last day. Example: begin 0 and
        // end 86400000 give the end instant 86399999, the same Julian day as the start; the mEnd >
        // mBegin guard keeps a zero-length one from ending the day before it starts.
        mEndMinute = mAllDay ? 24 * 60 : minuteOfDay(mEnd, zone);
        return this;
    }

    /**
     * The reminders of the event as {minutes, method} pairs.
     */
    @Override
    public List getReminders(ContentResolver contentResolver) {
        ArrayList<int[]> reminders = new ArrayList<>();
        // Selects by EVENT_ID, so every occurrence of a series shares the same reminders; a null
        // cursor gives an empty list.
        try (Cursor cursor = contentResolver.query(CalendarContract.Reminders.CONTENT_URI, null,
                CalendarContract.Reminders.EVENT_ID + " = ?", new String[]{mItemId}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                reminders.add(new int[]{(int) number(cursor, CalendarContract.Reminders.MINUTES),
                        (int) number(cursor, CalendarContract.Reminders.METHOD)});
            }
        }
        return reminders;
    }

    /**
     * Writes the event. Mode 0 on an occurrence of a series stores it as an exception of that
     * occurrence (original_id and originalInstanceTime), with the attendees and reminders the copy
     * carries; the copy takes the new event's id. Any other mode updates the event's row.
     */
    @Override
    public void save(Context context, int mode, Object cookie) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, mTitle);
        values.put(CalendarContract.Events.DESCRIPTION, mDescription);
        values.put(CalendarContract.Events.EVENT_LOCATION, mLocation);
        values.put(CalendarContract.Events.DTSTART, mDtstart);
        values.put(CalendarContract.Events.ALL_DAY, mAllDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, mTimeZone);
        values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, mSelfAttendeeStatus);
        // Only mode 0 on a row with a non-empty rule makes an exception; mode 0 on a single event
        // falls through to the update below.
        if (mode == 0 && mRrule != null && !mRrule.isEmpty()) {
            // The exception is a full event row: calendar, end time and organizer are copied, and
            // ORIGINAL_INSTANCE_TIME is the occurrence's begin, which ties it to the occurrence it
            // replaces.
            values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(mCollectionId));
            values.put(CalendarContract.Events.DTEND, mDtend);
            values.put(CalendarContract.Events.ORGANIZER, mOrganizer);
            values.put(CalendarContract.Events.ORIGINAL_ID, Long.parseLong(mItemId));
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, mBegin);
            values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, mAllDay ? 1 : 0);
            values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
            Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // From here on the item stands for the new exception, so the attendee and reminder
                // rows below are written under its id.
                mItemId = uri.getLastPathSegment();
            }
            // The exception has no rule of its own; clearing it makes a later save take the update
            // branch and write DTEND instead of DURATION.
            mRrule = null;
            if (mAttendees != null) {
                for (EventAttendee attendee : mAttendees) {
                    // Id -1 makes EventAttendee.save insert a new row for the exception instead of
                    // updating a row of the original event.
                    attendee.setAttendeeId(-1);
                    attendee.setEventId(mItemId);
                    attendee.save(context);
                }
            }
            if (mReminderCopies != null) {
                for (int[] reminder : mReminderCopies) {
                    ContentValues row = new ContentValues();
                    row.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(mItemId));
                    row.put(CalendarContract.Reminders.MINUTES, reminder[0]);
                    row.put(CalendarContract.Reminders.METHOD, reminder[1]);
                    resolver.insert(CalendarContract.Reminders.CONTENT_URI, row);
                }
            }
        } else {
            // The calendar provider expects a recurring event to carry DURATION and a single one
            // DTEND, so only the matching column is written.
            if (mRrule != null && !mRrule.isEmpty()) {
                values.put(CalendarContract.Events.DURATION, mDuration);
            } else {
                values.put(CalendarContract.Events.DTEND, mDtend);
            }
            // Updates by the event id, so saving an occurrence of a series through this branch
            // changes the whole series.
            resolver.update(CalendarContract.Events.CONTENT_URI, values, CalendarContract.Events._ID + " = ?",
                    new String[]{mItemId});
        }
    }

    /**
     * A copy of this occurrence; with attendees and reminders it carries copies of the event's
     * rows, to be written with the copy.
     */
    @Override
    public BaseItem cloneItem(Context context, boolean withAttendees, boolean withReminders, boolean keepId) {
        Event copy = (Event) super.cloneItem(context, withAttendees, withReminders, keepId);
        // The copy always gets its own attendee list, empty when withAttendees is false, so it
        // never shares the original's list.
        copy.mAttendees = new ArrayList<>();
        if (withAttendees) {
            // Attendee copies carry name, email, status and relationship but no row id, so they
            // keep id -1 and are inserted when the copy is saved.
            for (EventAttendee attendee : getAttendees(context.getContentResolver())) {
                EventAttendee attendeeCopy = new EventAttendee();
                attendeeCopy.setName(attendee.getName());
                attendeeCopy.setEmail(attendee.getEmail());
                attendeeCopy.setStatus(attendee.getStatus());
                attendeeCopy.setRelationship(attendee.getRelationship());
                copy.mAttendees.add(attendeeCopy);
            }
        }
        // Without reminders the snapshot is null, which save reads as nothing to write.
        copy.mReminderCopies = withReminders ? (ArrayList<int[]>) getReminders(context.getContentResolver()) : null;
        return copy;
    }

    /**
     * The attendees loaded with the event; read from the provider the first time if none were.
     */
    public ArrayList<EventAttendee> getAttendees(ContentResolver contentResolver) {
        // Loaded once; later calls return the held list even if the provider changed since. A list
        // made by the no-argument getAttendees or by setAttendees also counts as loaded, so call
        // this one first when the provider's rows are wanted.
        if (mAttendees == null) {
            mAttendees = new ArrayList<>();
            try (Cursor cursor = contentResolver.query(CalendarContract.Attendees.CONTENT_URI, null,
                    CalendarContract.Attendees.EVENT_ID + " = ?", new String[]{mItemId}, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    mAttendees.add(new EventAttendee().fromCursor(cursor));
                }
            }
        }
        return mAttendees;
    }

    public ArrayList<EventAttendee> getAttendees() {
        // Never queries the provider; gives an empty list to fill through addAttendee when none is
        // held.
        if (mAttendees == null) {
            mAttendees = new ArrayList<>();
        }
        return mAttendees;
    }

    public void setAttendees(ArrayList<EventAttendee> attendees) {
        mAttendees = attendees;
    }

    public void addAttendee(EventAttendee attendee) {
        getAttendees().add(attendee);
    }

    public int getSelfAttendeeStatus() {
        return mSelfAttendeeStatus;
    }

    public void setSelfAttendeeStatus(int selfAttendeeStatus) {
        mSelfAttendeeStatus = selfAttendeeStatus;
    }

    public String getSyncId() {
        return mSyncId;
    }

    public String getOwnerAccount() {
        return mOwnerAccount;
    }

    public String getOrganizer() {
        return mOrganizer;
    }

    /** The calendar's owner organises the event. */
    public boolean isOrganizer() {
        // False when no organizer is known; the comparison with the owner account is exact, case
        // included.
        return mOrganizer != null && mOrganizer.equals(mOwnerAccount);
    }

    public void setDtend(long dtend) {
        mDtend = dtend;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }
}
