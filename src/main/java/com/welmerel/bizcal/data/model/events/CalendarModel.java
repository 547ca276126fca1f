package com.welmerel.bizcal.data.model.events;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseCollection;

/**
 * A calendar of the calendar provider.
 */
public class CalendarModel extends BaseCollection {

    public CalendarModel() {
    }

    /**
     * Reads the calendar from the cursor's current row (columns of CalendarContract.Calendars). On
     * EMUI the provider may keep colours without alpha; they are made opaque.
     */
    public CalendarModel fromCursor(Context context, Cursor cursor, boolean emui) {
        CalendarModel calendar = this;
        calendar.mId = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
        calendar.mName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        int color = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR));
        calendar.mColor = emui ? color | 0xFF000000 : color;
        calendar.mAccountName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME));
        calendar.mAccountType = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE));
        int visible = cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE);
        calendar.mVisible = visible < 0 || cursor.getInt(visible) == 1;
        return calendar;
    }

    /** Stores the calendar's visibility in the calendar provider. */
    @Override
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.VISIBLE, mVisible ? 1 : 0);
        context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Long.parseLong(mId)), values, null, null);
    }
}
