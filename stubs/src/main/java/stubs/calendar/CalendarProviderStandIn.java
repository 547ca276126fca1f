// Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
// lacks: a plain SQLite store with the CalendarContract tables and columns this code uses.
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps calendars, events, attendees, reminders, colours, sync state and alerts under the real
 * CalendarContract URIs and column names. A write through a URI with
 * {@code caller_is_syncadapter=true} (which must then name the account) is stored as given and
 * deletes for real; any other write marks the event or calendar dirty, and a delete of a synced
 * row only sets its deleted flag, as the sync code expects. Every write notifies its table's URI.
 * Like the real provider, it keeps scheduled CalendarAlerts rows for the coming instances' reminders.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final String DB_NAME = "calendar-standin.db";
    /** How far ahead instances get scheduled alerts. */
    private static final long ALERT_WINDOW_MS = 7L * 24 * 60 * 60 * 1000;

    private static final String SYNC_COLUMNS = "_sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, ";

    private static final String[] SCHEMA = {
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + SYNC_COLUMNS + "name TEXT, calendar_displayName TEXT, calendar_color INTEGER, "
                    + "calendar_color_index TEXT, calendar_access_level INTEGER, visible INTEGER DEFAULT 1, "
                    + "sync_events INTEGER DEFAULT 0, calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT, "
                    + "isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1, canModifyTimeZone INTEGER DEFAULT 1, "
                    + "canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5, allowedReminders TEXT, "
                    + "allowedAvailability TEXT, allowedAttendeeTypes TEXT, cal_sync1 TEXT, cal_sync2 TEXT, "
                    + "cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT, cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, "
                    + "cal_sync9 TEXT, cal_sync10 TEXT)",
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, "
                    + SYNC_COLUMNS + "title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, "
                    + "eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, "
                    + "dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER DEFAULT 0, "
                    + "accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, "
                    + "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, "
                    + "original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, "
                    + "lastDate INTEGER, hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0, "
                    + "guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, "
                    + "isOrganizer INTEGER, uid2445 TEXT, customAppPackage TEXT, customAppUri TEXT, "
                    + "lastSynced INTEGER DEFAULT 0, sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, "
                    + "sync_data5 TEXT, sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, "
                    + "sync_data10 TEXT)",
            "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, "
                    + "attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0, "
                    + "attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0, attendeeIdentity TEXT, "
                    + "attendeeIdNamespace TEXT)",
            "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, "
                    + "minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)",
            "CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, "
                    + "end INTEGER, alarmTime INTEGER, creationTime INTEGER, receivedTime INTEGER, notifyTime INTEGER, "
                    + "state INTEGER DEFAULT 0, minutes INTEGER, _by_provider INTEGER DEFAULT 0)",
            "CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + "data TEXT, color_type INTEGER, color_index TEXT, color INTEGER)",
            "CREATE TABLE _sync_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + "data BLOB, UNIQUE(account_name, account_type))",
            // Events are read with their calendar's account and sync columns, as the real provider does.
            "CREATE VIEW view_events AS SELECT Events.*, account_name, account_type, calendar_displayName, "
                    + "calendar_color, calendar_color_index, calendar_access_level, visible, sync_events, "
                    + "calendar_timezone, ownerAccount, canOrganizerRespond, canModifyTimeZone, maxReminders, "
                    + "allowedReminders, allowedAvailability, allowedAttendeeTypes, cal_sync1, cal_sync2, cal_sync3, "
                    + "cal_sync4, cal_sync5, cal_sync6, cal_sync7, cal_sync8, cal_sync9, cal_sync10, "
                    + "COALESCE(eventColor, calendar_color) AS displayColor "
                    + "FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id",
            "CREATE VIEW view_alerts AS SELECT CalendarAlerts.*, title, eventLocation, description, allDay, "
                    + "calendar_id, dtstart, dtend, rrule, eventTimezone, eventStatus, selfAttendeeStatus, "
                    + "displayColor, visible, account_name, account_type "
                    + "FROM CalendarAlerts JOIN view_events ON CalendarAlerts.event_id = view_events._id",
    };

    /** The URI path of each table, its table, the view it is read through and whether it has accounts. */
    private static final String[][] PATHS = {
            {"calendars", "Calendars", "Calendars", "account"},
            {"events", "Events", "view_events", "account"},
            {"attendees", "Attendees", "Attendees", ""},
            {"reminders", "Reminders", "Reminders", ""},
            {"calendar_alerts", "CalendarAlerts", "view_alerts", ""},
            {"colors", "Colors", "Colors", "account"},
            {"syncstate", "_sync_state", "_sync_state", "account"},
    };

    private SQLiteOpenHelper mHelper;

    /**
     * Registers the stand-in under com.android.calendar for the current Robolectric run or test and
     * returns it. ShadowCalendarApplication makes this call when the application is created; a
     * second call in the same run keeps the first provider.
     */
    public static CalendarProviderStandIn install() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ContentProviderClient client =
                context.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY);
        if (client != null) {
            ContentProvider provider = client.getLocalContentProvider();
            client.close();
            if (provider instanceof CalendarProviderStandIn) {
                return (CalendarProviderStandIn) provider;
            }
        }
        return Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, whereas the real calendar provider returns a MIME type for
        // its table and item URIs, such as vnd.android.cursor.dir/event for the events table.
        return null;
    }

    /** The PATHS row for uri, or an IllegalArgumentException as the real provider gives. */
    private static String[] match(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            for (String[] path : PATHS) {
                // Any path of at most two segments whose first segment names one of the PATHS rows
                // matches, with no check that a second segment is a number. Other CalendarContract
                // URIs throw IllegalArgumentException here, such as instances/whenbyday,
                // extendedproperties or event_entities, which the real provider serves;
                // instances/when is handled before match is called.
                if (path[0].equals(segments.get(0)) && segments.size() <= 2) {
                    return path;
                }
            }
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    private static boolean isSyncAdapter(Uri uri) {
        boolean syncAdapter = Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
        if (syncAdapter && (TextUtils.isEmpty(uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME))
                || TextUtils.isEmpty(uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE)))) {
            throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
        }
        return syncAdapter;
    }

    /** Adds the id in the URI and, for tables with accounts, the account parameters to the selection. */
    private static Selection selection(Uri uri, String[] path, String selection, String[] args) {
        Selection result = new Selection(selection, args);
        if (uri.getPathSegments().size() == 2) {
            result.and("_id = ?", uri.getLastPathSegment());
        }
        String accountName = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
        if (!path[3].isEmpty() && accountName != null && accountType != null) {
            result.and("account_name = ?", accountName).and("account_type = ?", accountType);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() == 4 && "instances".equals(uri.getPathSegments().get(0))) {
            return queryInstances(uri, projection, selection, selectionArgs, sortOrder);
        }
        String[] path = match(uri);
        Selection where = selection(uri, path, selection, selectionArgs);
        Cursor cursor = mHelper.getReadableDatabase().query(path[2], projection, where.mSql, where.args(),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] path = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (!path[3].isEmpty() && !"events".equals(path[0]) && !row.containsKey("account_name")) {
            row.put("account_name", uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
            row.put("account_type", uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE));
        }
        if (!syncAdapter && ("events".equals(path[0]) || "calendars".equals(path[0]))) {
            row.put("dirty", 1);
        }
        if ("events".equals(path[0])) {
            linkException(db, row);
        }
        long id = "syncstate".equals(path[0])
                ? db.insertWithOnConflict(path[1], null, row, SQLiteDatabase.CONFLICT_REPLACE)
                : db.insertOrThrow(path[1], null, row);
        if (row.containsKey("event_id")) {
            touchEvent(db, path[0], row.getAsLong("event_id"), syncAdapter);
        }
        notifyChange(path, syncAdapter);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** Joins an exception to its master: original_id from original_sync_id in the same calendar, or back. */
    private static void linkException(SQLiteDatabase db, ContentValues row) {
        String originalSyncId = row.getAsString("original_sync_id");
        Long originalId = row.getAsLong("original_id");
        if (originalSyncId != null && originalId == null) {
            row.put("original_id", firstLong(db, "SELECT _id FROM Events WHERE _sync_id = ? AND calendar_id = ?",
                    originalSyncId, row.getAsString("calendar_id")));
        } else if (originalId != null && originalSyncId == null) {
            row.put("original_sync_id", firstString(db, "SELECT _sync_id FROM Events WHERE _id = ?",
                    String.valueOf(originalId)));
        }
    }

    /** After a write to an event's attendees or reminders: sets its flags, and dirty for an app write. */
    private static void touchEvent(SQLiteDatabase db, String path, Long eventId, boolean syncAdapter) {
        if (eventId == null) {
            return;
        }
        String flag = "attendees".equals(path) ? "hasAttendeeData = 1, "
                : "reminders".equals(path) ? "hasAlarm = 1, " : "";
        String dirty = syncAdapter || "calendar_alerts".equals(path) ? "" : "dirty = 1, ";
        String set = (flag + dirty).replaceAll(", $", "");
        if (!set.isEmpty()) {
            db.execSQL("UPDATE Events SET " + set + " WHERE _id = ?", new Object[]{eventId});
        }
        if ("attendees".equals(path)) {
            // As on a device: the event's selfAttendeeStatus is the status of the calendar owner's attendee row.
            db.execSQL("UPDATE Events SET selfAttendeeStatus = COALESCE((SELECT attendeeStatus FROM Attendees, Calendars"
                    + " WHERE event_id = Events._id AND Calendars._id = Events.calendar_id AND attendeeEmail = ownerAccount),"
                    + " selfAttendeeStatus) WHERE _id = ?", new Object[]{eventId});
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] path = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        if (!syncAdapter && ("events".equals(path[0]) || "calendars".equals(path[0])) && !row.containsKey("dirty")) {
            row.put("dirty", 1);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Selection where = selection(uri, path, selection, selectionArgs);
        String inView = "_id IN (SELECT _id FROM " + path[2] + " WHERE " + where.mSql + ")";
        long[] events = eventIds(db, path, where);
        int count = db.update(path[1], row, inView, where.args());
        for (long eventId : events) {
            touchEvent(db, path[0], eventId, syncAdapter);
        }
        if (count > 0) {
            notifyChange(path, syncAdapter);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] path = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Selection where = selection(uri, path, selection, selectionArgs);
        String inView = "_id IN (SELECT _id FROM " + path[2] + " WHERE " + where.mSql + ")";
        int count;
        db.beginTransaction();
        try {
            boolean flags = "events".equals(path[0]) || "calendars".equals(path[0]);
            if (flags && !syncAdapter) {
                // An app delete of a synced row waits for the sync adapter; an unsynced one goes at once.
                count = db.update(path[1], deletedFlags(), inView + " AND _sync_id IS NOT NULL", where.args());
                count += deleteRows(db, path[1], inView + " AND _sync_id IS NULL", where.args());
            } else {
                long[] events = eventIds(db, path, where);
                count = deleteRows(db, path[1], inView, where.args());
                for (long eventId : events) {
                    touchEvent(db, path[0], eventId, syncAdapter);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(path, syncAdapter);
        }
        return count;
    }

    private static ContentValues deletedFlags() {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("dirty", 1);
        return values;
    }

    /** Deletes rows of table and what hangs on them: a calendar's events, an event's exceptions and rows. */
    private static int deleteRows(SQLiteDatabase db, String table, String where, String[] args) {
        if ("Calendars".equals(table)) {
            String events = "calendar_id IN (SELECT _id FROM Calendars WHERE " + where + ")";
            deleteRows(db, "Events", events, args);
        } else if ("Events".equals(table)) {
            String exceptions = "original_id IN (SELECT _id FROM Events WHERE " + where + ")";
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM Events WHERE " + exceptions, args) > 0) {
                deleteRows(db, "Events", exceptions, args);
            }
            for (String child : new String[]{"Attendees", "Reminders", "CalendarAlerts"}) {
                db.delete(child, "event_id IN (SELECT _id FROM Events WHERE " + where + ")", args);
            }
        }
        return db.delete(table, where, args);
    }

    /** The events whose attendees or reminders a write selects. */
    private static long[] eventIds(SQLiteDatabase db, String[] path, Selection where) {
        if (!Arrays.asList("attendees", "reminders").contains(path[0])) {
            return new long[0];
        }
        try (Cursor c = db.query(true, path[2], new String[]{"event_id"}, where.mSql, where.args(),
                null, null, null, null)) {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        }
    }

    private void notifyChange(String[] path, boolean syncAdapter) {
        if (Arrays.asList("calendars", "events", "reminders").contains(path[0])) {
            scheduleAlerts(mHelper.getWritableDatabase());
        }
        Uri uri = CalendarContract.CONTENT_URI.buildUpon().appendPath(path[0]).build();
        getContext().getContentResolver().notifyChange(uri, null, !syncAdapter);
    }

    /**
     * The provider's alarm part: for each instance starting in the next ALERT_WINDOW_MS of a
     * visible calendar, each reminder (default, alert or alarm method) gets a scheduled alert row
     * at begin - minutes. The scheduled rows it wrote itself are rebuilt on every change; fired or
     * dismissed rows and rows others wrote stay, and an alert is not scheduled twice.
     */
    private static void scheduleAlerts(SQLiteDatabase db) {
        // This only writes CalendarAlerts rows. Unlike the real provider, it sets no AlarmManager
        // alarm for the next alarmTime and sends no EVENT_REMINDER broadcast, so a test that needs
        // a reminder to fire has to act on these rows itself.
        long now = System.currentTimeMillis();
        db.delete("CalendarAlerts", "state = ? AND _by_provider = 1",
                new String[]{String.valueOf(CalendarContract.CalendarAlerts.STATE_SCHEDULED)});
        Selection where = new Selection("deleted = 0 AND visible = 1 AND hasAlarm = 1", null)
                .and("NOT (original_id IS NOT NULL AND eventStatus IS NOT NULL AND eventStatus = ?)", "2");
        try (Cursor events = db.query("view_events", null, where.mSql, where.args(), null, null, null)) {
            while (events.moveToNext()) {
                String eventId = events.getString(events.getColumnIndexOrThrow("_id"));
                List<Integer> minutes = new ArrayList<>();
                try (Cursor reminders = db.rawQuery("SELECT minutes FROM Reminders WHERE event_id = ? AND method IN (0, 1, 4)",
                        new String[]{eventId})) {
                    while (reminders.moveToNext()) {
                        minutes.add(Math.max(reminders.getInt(0), 0));
                    }
                }
                for (long[] instance : instances(db, events, now, now + ALERT_WINDOW_MS)) {
                    for (int minute : minutes) {
                        long alarmTime = instance[0] - minute * 60_000L;
                        String[] key = {eventId, String.valueOf(instance[0]), String.valueOf(alarmTime)};
                        if (instance[0] < now || DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM CalendarAlerts "
                                + "WHERE event_id = ? AND begin = ? AND alarmTime = ?", key) > 0) {
                            continue;
                        }
                        ContentValues alert = new ContentValues();
                        alert.put("event_id", eventId);
                        alert.put("begin", instance[0]);
                        alert.put("end", instance[1]);
                        alert.put("alarmTime", alarmTime);
                        alert.put("creationTime", now);
                        alert.put("receivedTime", 0);
                        alert.put("notifyTime", 0);
                        alert.put("state", CalendarContract.CalendarAlerts.STATE_SCHEDULED);
                        alert.put("minutes", minute);
                        alert.put("_by_provider", 1);
                        db.insert("CalendarAlerts", null, alert);
                    }
                }
            }
        }
    }

    /**
     * instances/when/begin/end: each visible, not deleted event's occurrences between begin and end,
     * expanded from its RRULE/RDATE/EXRULE/EXDATE, with the event's columns.
     */
    private Cursor queryInstances(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        long begin = Long.parseLong(uri.getPathSegments().get(2));
        long end = Long.parseLong(uri.getPathSegments().get(3));
        Selection where = new Selection(selection, args).and("deleted = ?", "0")
                .and("(dtstart < ? OR rrule IS NOT NULL OR rdate IS NOT NULL)", String.valueOf(end))
                .and("NOT (original_id IS NOT NULL AND eventStatus IS NOT NULL AND eventStatus = ?)", "2");
        List<Object[]> rows = new ArrayList<>();
        String[] columns;
        try (Cursor events = mHelper.getReadableDatabase().query("view_events", null, where.mSql, where.args(),
                null, null, null)) {
            // Only the event row's own columns plus begin, end and event_id can be filled. A
            // projection naming an Instances column that the real provider computes, such as
            // startDay, endDay, startMinute or endMinute, makes instanceValue throw
            // IllegalArgumentException from getColumnIndexOrThrow.
            columns = projection != null ? projection : concat(events.getColumnNames(),
                    CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID);
            while (events.moveToNext()) {
                for (long[] instance : instances(mHelper.getReadableDatabase(), events, begin, end)) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = instanceValue(events, columns[i], instance);
                    }
                    rows.add(row);
                }
            }
        }
        // Rows are sorted only by begin, ascending, and only when sortOrder is null or starts with
        // begin. So "begin DESC" still comes back ascending, and any other order is ignored, which
        // leaves rows in event order and then instance order; the real provider hands sortOrder to
        // SQLite.
        if (sortOrder == null || sortOrder.startsWith(CalendarContract.Instances.BEGIN)) {
            int index = Arrays.asList(columns).indexOf(CalendarContract.Instances.BEGIN);
            if (index >= 0) {
                rows.sort((a, b) -> Long.compare((Long) a[index], (Long) b[index]));
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static Object instanceValue(Cursor event, String column, long[] instance) {
        switch (column) {
            case CalendarContract.Instances.BEGIN: return instance[0];
            case CalendarContract.Instances.END: return instance[1];
            case CalendarContract.Instances.EVENT_ID: return event.getLong(event.getColumnIndexOrThrow("_id"));
            default:
                int index = event.getColumnIndexOrThrow(column);
                switch (event.getType(index)) {
                    case Cursor.FIELD_TYPE_INTEGER: return event.getLong(index);
                    case Cursor.FIELD_TYPE_FLOAT: return event.getDouble(index);
                    case Cursor.FIELD_TYPE_BLOB: return event.getBlob(index);
                    default: return event.getString(index);
                }
        }
    }

    /**
     * The [begin, end] pairs of one event row that meet [rangeBegin, rangeEnd); a recurring event's
     * instances that an exception replaces are left out.
     */
    private static List<long[]> instances(SQLiteDatabase db, Cursor event, long rangeBegin, long rangeEnd) {
        long dtstart = event.getLong(event.getColumnIndexOrThrow("dtstart"));
        long length = lengthOf(event, dtstart);
        String rrule = text(event, "rrule");
        String rdate = text(event, "rdate");
        List<long[]> result = new ArrayList<>();
        if (rrule == null && rdate == null) {
            if (dtstart < rangeEnd && dtstart + Math.max(length, 1) > rangeBegin) {
                result.add(new long[]{dtstart, dtstart + length});
            }
            return result;
        }
        boolean allDay = event.getInt(event.getColumnIndexOrThrow("allDay")) != 0;
        Time start = new Time(allDay ? Time.TIMEZONE_UTC : nonNull(text(event, "eventTimezone"), Time.TIMEZONE_UTC));
        start.set(dtstart);
        if (allDay) {
            start.allDay = true;
        }
        RecurrenceSet set = new RecurrenceSet(rrule, rdate, text(event, "exrule"), text(event, "exdate"));
        List<Long> replaced = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT originalInstanceTime FROM Events WHERE original_id = ?",
                new String[]{event.getString(event.getColumnIndexOrThrow("_id"))})) {
            while (c.moveToNext()) {
                replaced.add(c.getLong(0));
            }
        }
        long[] times;
        try {
            times = new RecurrenceProcessor().expand(start, set, rangeBegin - length, rangeEnd);
        } catch (RuntimeException e) {
            // An event whose rules cannot be read has no instances, as on a device.
            android.util.Log.w("CalendarStandIn", "event " + event.getString(0) + ": " + e.getMessage());
            return result;
        }
        for (long time : times) {
            if (!replaced.contains(time) && time < rangeEnd && time + Math.max(length, 1) > rangeBegin) {
                result.add(new long[]{time, time + length});
            }
        }
        return result;
    }

    /** The event's length: dtend - dtstart, or its RFC 5545 duration ("P3600S", "PT1H", "P1D", "P1W"). */
    private static long lengthOf(Cursor event, long dtstart) {
        String duration = text(event, "duration");
        if (duration == null) {
            int index = event.getColumnIndexOrThrow("dtend");
            return event.isNull(index) ? 0 : event.getLong(index) - dtstart;
        }
        long millis = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)([WDHMS])").matcher(duration);
        while (m.find()) {
            long unit = "W".equals(m.group(2)) ? 604800000L : "D".equals(m.group(2)) ? 86400000L
                    : "H".equals(m.group(2)) ? 3600000L : "M".equals(m.group(2)) ? 60000L : 1000L;
            millis += Long.parseLong(m.group(1)) * unit;
        }
        return duration.startsWith("-") ? -millis : millis;
    }

    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static String nonNull(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static String[] concat(String[] columns, String... more) {
        String[] result = Arrays.copyOf(columns, columns.length + more.length);
        System.arraycopy(more, 0, result, columns.length, more.length);
        return result;
    }

    private static Long firstLong(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    private static String firstString(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A selection with its arguments, extended by AND. */
    private static final class Selection {
        String mSql;
        final List<String> mArgs = new ArrayList<>();

        Selection(String sql, String[] args) {
            mSql = TextUtils.isEmpty(sql) ? "1" : "(" + sql + ")";
            if (args != null) {
                mArgs.addAll(Arrays.asList(args));
            }
        }

        Selection and(String sql, String arg) {
            mSql = mSql + " AND " + sql;
            mArgs.add(arg);
            return this;
        }

        String[] args() {
            return mArgs.toArray(new String[0]);
        }
    }
}
