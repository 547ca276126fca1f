package com.welmerel.bizcal.data.model.events;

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
    public static CalendarModel fromCursor(Context context, Cursor cursor, boolean emui) {
        CalendarModel calendar = new CalendarModel();
        calendar.mId = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
        calendar.mName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        int color = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR));
        calendar.mColor = emui ? color | 0xFF000000 : color;
        calendar.mAccountName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME));
        calendar.mAccountType = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE));
        return calendar;
    }
}
