/*
 * Maps each Uri path to a Table record and routes query, insert, update and delete through shared
 * helpers. Reads go to a view, where tasks and reminders pick up parent columns. Writes go to the
 * base table after the caller's selection, evaluated on the view, is resolved to a literal list of
 * row keys, which the later steps reuse without arguments. After task and reminder writes, the
 * derived due-day and alarm columns are recomputed from the stored rows. applyBatch runs every
 * operation inside one database transaction.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The app's tasks provider ({@link TasksContract}), kept in SQLite.
 * <p>
 * Calls from a sync adapter carry {@link TasksContract#CALLER_IS_SYNCADAPTER} and the account
 * parameters: their writes are stored as given and their deletes remove rows. Other callers are
 * the app: its inserts and updates set {@code sync_changed_flag}, its deletes only set
 * {@code sync_deleted_flag} on rows the server knows ({@code sync_external_id} set) and remove the
 * others, and its queries leave rows flagged deleted out. Every write notifies its table's Uri,
 * a descendant of {@link TasksContract#CONTENT_URI}. The provider keeps the derived columns: a task's
 * due day and minute, and the alarm time of reminders not given one (due date less the minutes).
 */
public class TasksProvider extends ContentProvider {

    private static final String DATABASE_NAME = "tasks.db";
    private static final int DATABASE_VERSION = 1;

    /** What each Uri path works on: table to write, view to read, key column, flags. */
    private static final class Table {
        final String mPath;
        final String mTable;
        /**
         * This is the read target: either the table itself or a view that adds joined columns
         * (tasks_view, reminders_view).
         */
        final String mView;
        /**
         * The integer primary key: item Uris match it, and keysForArgs reads it to build the key
         * list.
         */
        final String mKey;
        /**
         * query uses this when the caller passes no projection; for event attachments it is null,
         * so all columns are returned.
         */
        final String[] mProjection;
        /**
         * True when the table has sync_changed_flag and sync_deleted_flag: app inserts and updates
         * mark rows changed, and app reads skip rows flagged deleted.
         */
        final boolean mSyncFlags;
        /**
         * True when the table has sync_external_id, which makes app deletes only flag rows the
         * server knows.
         */
        final boolean mExternalId;

        Table(String path, String table, String view, String key, String[] projection, boolean syncFlags, boolean externalId) {
            mPath = path;
            mTable = table;
            mView = view;
            mKey = key;
            mProjection = projection;
            mSyncFlags = syncFlags;
            mExternalId = externalId;
        }
    }

    private static final Table TASKLISTS = new Table("tasklists", "tasklists", "tasklists", "tasklist_id",
            TasksContract.Tasklists.DEFAULT_PROJECTION, true, true);
    private static final Table TASKS = new Table("tasks", "tasks", "tasks_view", "task_id",
            TasksContract.Tasks.DEFAULT_PROJECTION, true, true);
    /**
     * Reminders carry sync flags but no sync_external_id, so an app delete removes them at once.
     */
    private static final Table REMINDERS = new Table("reminders", "reminders", "reminders_view", "reminder_id",
            TasksContract.Reminders.DEFAULT_PROJECTION, true, false);
    /**
     * Birthday reminders and item categories have neither flags nor an external id: every caller
     * reads all rows, and deletes remove them.
     */
    private static final Table BIRTHDAY_REMINDERS = new Table("birthday_reminders", "birthday_reminders", "birthday_reminders", "reminder_id",
            TasksContract.BirthdayReminders.DEFAULT_PROJECTION, false, false);
    private static final Table TASK_ATTACHMENTS = new Table("task_attachments", "task_attachments", "task_attachments", "_id",
            TasksContract.TaskAttachments.DEFAULT_PROJECTION, true, true);
    private static final Table CATEGORIES = new Table("categories", "categories", "categories", "_categoryId",
            TasksContract.Categories.DEFAULT_PROJECTION, true, true);
    private static final Table ITEM_CATEGORIES = new Table("item_categories", "item_categories", "item_categories", "_id",
            TasksContract.Categories.ITEMS_PROJECTION, false, false);
    /** Attachments of calendar events, eventId being the calendar provider's event row id. */
    private static final Table EVENT_ATTACHMENTS = new Table("event_attachments", "event_attachments", "event_attachments", "_id",
            null, true, true);

    private static final Table[] TABLES = {TASKLISTS, TASKS, REMINDERS, BIRTHDAY_REMINDERS, TASK_ATTACHMENTS, CATEGORIES, ITEM_CATEGORIES,
            EVENT_ATTACHMENTS};

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 2i is a table, 2i + 1 one of its rows.
        for (int i = 0; i < TABLES.length; i++) {
            // For example, TASKS at index 1 gets code 2 for "tasks" and 3 for "tasks/#", and code
            // / 2 gives index 1 back.
            sUriMatcher.addURI(TasksContract.AUTHORITY, TABLES[i].mPath, 2 * i);
            sUriMatcher.addURI(TasksContract.AUTHORITY, TABLES[i].mPath + "/#", 2 * i + 1);
        }
    }

    /**
     * Runs in order on first creation, so each view follows the tables it reads. task_duedate
     * defaults to Long.MAX_VALUE for no due date, and task_dueday to Integer.MAX_VALUE, so undated
     * tasks sort after dated ones. task_parent_id is TEXT, which is why task_id is cast when the
     * view and the trigger match subtasks.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE tasklists (tasklist_id INTEGER PRIMARY KEY AUTOINCREMENT, tasklist_name TEXT, "
                    + "tasklist_color INTEGER NOT NULL DEFAULT 0, tasklist_account_name TEXT, tasklist_account_type TEXT, "
                    + "tasklist_visibility INTEGER NOT NULL DEFAULT 1, tasklist_favorite INTEGER NOT NULL DEFAULT 0, "
                    + "tasklist_is_primary INTEGER NOT NULL DEFAULT 0, tasklist_access_level INTEGER NOT NULL DEFAULT 700, "
                    + "tasklist_timezone TEXT, tasklist_etag TEXT, sync_external_id TEXT, "
                    + "sync_changed_flag INTEGER NOT NULL DEFAULT 0, sync_deleted_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tasks (task_id INTEGER PRIMARY KEY AUTOINCREMENT, tasklist_id INTEGER, "
                    + "task_parent_id TEXT NOT NULL DEFAULT '', task_position INTEGER NOT NULL DEFAULT 0, task_title TEXT, task_description TEXT, task_location TEXT, "
                    + "task_linked_contact TEXT, task_duedate INTEGER NOT NULL DEFAULT " + Long.MAX_VALUE + ", "
                    + "task_dueday INTEGER NOT NULL DEFAULT " + Integer.MAX_VALUE + ", task_dueminute INTEGER NOT NULL DEFAULT 0, "
                    + "task_allday INTEGER NOT NULL DEFAULT 0, task_timezone TEXT, task_rrule TEXT, "
                    + "task_priority INTEGER NOT NULL DEFAULT 0, task_status INTEGER NOT NULL DEFAULT 0, task_completed_date INTEGER, "
                    + "task_trashed INTEGER NOT NULL DEFAULT 0, task_status_detailed INTEGER, task_sensitivity INTEGER, "
                    + "task_assigned_to TEXT, task_owner TEXT, task_start_date INTEGER, task_etag TEXT, sync_external_id TEXT, "
                    + "sync_changed_flag INTEGER NOT NULL DEFAULT 0, sync_deleted_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE VIEW tasks_view AS SELECT tasks.*, tasklist_name, tasklist_color, tasklist_account_name, "
                    + "tasklist_account_type, tasklist_visibility, tasklist_favorite, tasklist_access_level, "
                    + "tasklists.sync_external_id AS tasklist_sync_external_id, "
                    + "EXISTS (SELECT 1 FROM tasks sub WHERE sub.task_parent_id = CAST(tasks.task_id AS TEXT) "
                    + "AND sub.sync_deleted_flag = 0) AS task_has_subtasks, "
                    + "EXISTS (SELECT 1 FROM reminders r WHERE r.task_id = tasks.task_id "
                    + "AND r.sync_deleted_flag = 0) AS task_has_reminders "
                    + "FROM tasks LEFT JOIN tasklists ON tasks.tasklist_id = tasklists.tasklist_id",
            "CREATE TABLE reminders (reminder_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, "
                    + "reminder_minutes INTEGER NOT NULL DEFAULT 0, reminder_method INTEGER NOT NULL DEFAULT 1, "
                    + "reminder_alarm_time INTEGER NOT NULL DEFAULT 0, reminder_status INTEGER NOT NULL DEFAULT 0, "
                    + "reminder_snoozed_minutes INTEGER NOT NULL DEFAULT 0, "
                    + "sync_changed_flag INTEGER NOT NULL DEFAULT 0, sync_deleted_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE VIEW reminders_view AS SELECT reminders.*, task_status, task_title, task_duedate, tasklist_id "
                    + "FROM reminders LEFT JOIN tasks ON reminders.task_id = tasks.task_id",
            "CREATE TABLE birthday_reminders (reminder_id INTEGER PRIMARY KEY AUTOINCREMENT, birthday_id TEXT, "
                    + "reminder_minutes INTEGER NOT NULL DEFAULT 0, reminder_method INTEGER NOT NULL DEFAULT 1, "
                    + "reminder_alarm_time INTEGER NOT NULL DEFAULT 0, reminder_status INTEGER NOT NULL DEFAULT 0, "
                    + "reminder_snoozed_minutes INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE task_attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_external_id TEXT, taskId INTEGER, "
                    + "name TEXT, mimeType TEXT, isFolder INTEGER NOT NULL DEFAULT 0, provider TEXT, sourceUrl TEXT, "
                    + "thumbnailUrl TEXT, mail TEXT, path TEXT, attendee_access INTEGER NOT NULL DEFAULT 0, "
                    + "sync_changed_flag INTEGER NOT NULL DEFAULT 0, sync_deleted_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE event_attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_external_id TEXT, eventId INTEGER, "
                    + "name TEXT, mimeType TEXT, isFolder INTEGER NOT NULL DEFAULT 0, provider TEXT, sourceUrl TEXT, "
                    + "thumbnailUrl TEXT, mail TEXT, path TEXT, attendee_access INTEGER NOT NULL DEFAULT 0, "
                    + "sync_changed_flag INTEGER NOT NULL DEFAULT 0, sync_deleted_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE categories (_categoryId INTEGER PRIMARY KEY AUTOINCREMENT, accountName TEXT, accountType TEXT, "
                    + "name TEXT, color INTEGER NOT NULL DEFAULT 0, sync_external_id TEXT, "
                    + "sync_changed_flag INTEGER NOT NULL DEFAULT 0, sync_deleted_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE item_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemId TEXT, "
                    + "isTask INTEGER NOT NULL DEFAULT 1, name TEXT, color INTEGER NOT NULL DEFAULT 0, "
                    + "sortOrder INTEGER NOT NULL DEFAULT 0)",
            // Rows removed for good take their children with them.
            "CREATE TRIGGER tasklists_delete AFTER DELETE ON tasklists BEGIN "
                    + "DELETE FROM tasks WHERE tasklist_id = OLD.tasklist_id; END",
            "CREATE TRIGGER tasks_delete AFTER DELETE ON tasks BEGIN "
                    + "DELETE FROM tasks WHERE task_parent_id = CAST(OLD.task_id AS TEXT); "
                    + "DELETE FROM reminders WHERE task_id = OLD.task_id; "
                    + "DELETE FROM task_attachments WHERE taskId = OLD.task_id; "
                    + "DELETE FROM item_categories WHERE isTask = 1 AND itemId = OLD.task_id; END"
    };

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is created or opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onConfigure(SQLiteDatabase db) {
                // Runs on every connection and lets tasks_delete fire again for the subtasks it
                // deletes, so a whole subtree goes, with every level's reminders, attachments and
                // categories. Without it, deletion would stop at direct subtasks.
                db.execSQL("PRAGMA recursive_triggers = ON");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static Table table(Uri uri) {
        int code = sUriMatcher.match(uri);
        // UriMatcher returns NO_MATCH (-1) for unknown paths, so any Uri outside TABLES is
        // rejected here.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // For example, "tasks/5" matches code 3, and 3 / 2 = 1 selects TASKS.
        return TABLES[code / 2];
    }

    private static boolean isItemUri(Uri uri) {
        // Item codes are odd. A no-match gives -1 % 2 = -1, so false, although table() has already
        // thrown for such Uris in every caller here.
        return sUriMatcher.match(uri) % 2 == 1;
    }

    /**
     * Returns true for a sync adapter's call. A sync adapter's Uri must name its account.
     */
    private static boolean isSyncAdapter(Uri uri) {
        // parseBoolean accepts only "true", in any letter case; a missing or other value makes the
        // call the app's.
        if (!Boolean.parseBoolean(uri.getQueryParameter(TasksContract.CALLER_IS_SYNCADAPTER))) {
            return false;
        }
        if (TextUtils.isEmpty(uri.getQueryParameter(TasksContract.ACCOUNT_NAME))
                || TextUtils.isEmpty(uri.getQueryParameter(TasksContract.ACCOUNT_TYPE))) {
            // A Uri that claims to come from a sync adapter but lacks either account parameter is
            // rejected rather than treated as the app.
            throw new IllegalArgumentException("Sync adapter uri without account_name and account_type: " + uri);
        }
        return true;
    }

    /** Joins the row id of an item Uri and, for the app, the not-deleted test to the selection. */
    private static String where(Uri uri, Table table, String selection, boolean forApp) {
        StringBuilder where = new StringBuilder();
        // The parentheses stop an OR in the caller's selection from binding to the tests added
        // after it.
        if (!TextUtils.isEmpty(selection)) {
            where.append('(').append(selection).append(')');
        }
        // For example, an app call on "tasks/7" with "task_status = ?" gives "(task_status = ?)
        // AND task_id = 7 AND sync_deleted_flag = 0".
        if (isItemUri(uri)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(table.mKey).append(" = ").append(ContentUris.parseId(uri));
        }
        if (forApp && table.mSyncFlags) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("sync_deleted_flag = 0");
        }
        // Null means no filter, so every row matches.
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Table table = table(uri);
        boolean sync = isSyncAdapter(uri);
        // Reads the view, so callers can select and filter on joined columns such as
        // tasklist_name; a sync adapter also sees rows flagged deleted.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(table.mView,
                projection != null ? projection : table.mProjection,
                where(uri, table, selection, !sync), selectionArgs, null, null, sortOrder);
        // Registers the request Uri, so the cursor's observers learn of later changes reported for
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Table table = table(uri);
        // For example, "tasks/5" gives "vnd.android.cursor.item/" plus the authority plus
        // ".tasks".
        return (isItemUri(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + TasksContract.AUTHORITY + "." + table.mPath;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Table table = table(uri);
        boolean sync = isSyncAdapter(uri);
        // The copy keeps the caller's values unchanged by the columns added below.
        ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
        if (table.mSyncFlags && !sync) {
            // Always set on app inserts, overriding any value the caller passed.
            row.put("sync_changed_flag", 1);
        }
        // A sync adapter's new list or category takes its account from the Uri when the values
        // don't name one; only the name key's presence is tested.
        if (sync && table == TASKLISTS && !row.containsKey("tasklist_account_name")) {
            row.put("tasklist_account_name", uri.getQueryParameter(TasksContract.ACCOUNT_NAME));
            row.put("tasklist_account_type", uri.getQueryParameter(TasksContract.ACCOUNT_TYPE));
        } else if (sync && table == CATEGORIES && !row.containsKey("accountName")) {
            row.put("accountName", uri.getQueryParameter(TasksContract.ACCOUNT_NAME));
            row.put("accountType", uri.getQueryParameter(TasksContract.ACCOUNT_TYPE));
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // insertOrThrow raises SQLException on a failed insert instead of returning -1.
        long id = db.insertOrThrow(table.mTable, null, row);
        if (table == TASKS) {
            // Derived columns are computed from the stored row, so defaults such as the
            // Long.MAX_VALUE due date are covered too.
            updateDueDays(db, "task_id = " + id);
        } else if (table == REMINDERS && !row.containsKey("reminder_alarm_time")) {
            // A reminder given an explicit alarm time keeps it.
            updateAlarmTimes(db, "reminder_id = " + id);
        }
        notifyChange(table, sync);
        // The returned Uri carries no query parameters, so a later call made with it counts as an
        // app call.
        return ContentUris.withAppendedId(Uri.withAppendedPath(TasksContract.CONTENT_URI, table.mPath), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Table table = table(uri);
        boolean sync = isSyncAdapter(uri);
        // Unlike insert, values must be non-null here; the copy leaves the caller's object
        // unchanged.
        ContentValues row = new ContentValues(values);
        // An app update that sets sync_changed_flag itself keeps that value, for example 0 to
        // clear the flag.
        if (table.mSyncFlags && !sync && !row.containsKey("sync_changed_flag")) {
            row.put("sync_changed_flag", 1);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The selection arguments are consumed here, and the key list is fixed before writing. The
        // same rows are therefore recomputed below even when the update changes columns the
        // selection tested.
        String ids = keysForArgs(db, table, keysIn(table, where(uri, table, selection, !sync)), selectionArgs);
        int count = db.update(table.mTable, row, ids, null);
        // A change to the due date, all-day flag or time zone shifts the due day and the alarms of
        // those tasks' reminders.
        if (table == TASKS && (row.containsKey("task_duedate") || row.containsKey("task_allday") || row.containsKey("task_timezone"))) {
            updateDueDays(db, ids);
            // Only reminders whose reminder_status is 0 get a new alarm time; the others keep
            // theirs.
            updateAlarmTimes(db, "reminder_status = 0 AND task_id IN (SELECT task_id FROM tasks WHERE " + ids + ")");
        } else if (table == REMINDERS && row.containsKey("reminder_minutes") && !row.containsKey("reminder_alarm_time")) {
            updateAlarmTimes(db, ids);
        }
        // No notification is sent when no row changed.
        if (count > 0) {
            notifyChange(table, sync);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Table table = table(uri);
        boolean sync = isSyncAdapter(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String ids = keysForArgs(db, table, keysIn(table, where(uri, table, selection, !sync)), selectionArgs);
        int count;
        // The else branch covers sync adapter deletes and tables without sync_external_id: rows
        // are removed for good, which fires the cascade triggers.
        if (!sync && table.mExternalId) {
            // Rows the server knows stay, flagged, until the sync adapter removes them.
            String flagged = ids + " AND sync_external_id IS NOT NULL";
            ContentValues deleted = new ContentValues();
            deleted.put("sync_deleted_flag", 1);
            if (table == TASKLISTS) {
                // Flagging a list also flags its server-known tasks; they live in another table,
                // so TASKS is notified separately.
                if (db.update(TASKS.mTable, deleted, "sync_external_id IS NOT NULL AND tasklist_id IN (SELECT tasklist_id FROM tasklists WHERE " + flagged + ")", null) > 0) {
                    notifyChange(TASKS, sync);
                }
            }
            // For example, three matched rows of which two have sync_external_id: two are flagged
            // and one is deleted, for a count of 3.
            count = db.update(table.mTable, deleted, flagged, null);
            // Deleting an unsynced list fires tasklists_delete, which removes all of its tasks.
            count += db.delete(table.mTable, ids + " AND sync_external_id IS NULL", null);
        } else {
            count = db.delete(table.mTable, ids, null);
        }
        if (count > 0) {
            notifyChange(table, sync);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The base class calls this provider's insert, update and delete for each operation;
            // they use the same writable database, so their writes join this transaction.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Reached without setTransactionSuccessful when an operation throws, so endTransaction
            // then rolls back every write of the batch.
            db.endTransaction();
        }
    }

    /** Selects the table's rows by key among the rows of its view that match the selection. */
    private static String keysIn(Table table, String where) {
        // The selection may name view columns, so matching runs on the view and maps back to base
        // rows by key, for example "task_id IN (SELECT task_id FROM tasks_view WHERE ...)".
        return table.mKey + " IN (SELECT " + table.mKey + " FROM " + table.mView + (where == null ? "" : " WHERE " + where) + ")";
    }

    /** Resolves a selection with arguments to a literal list of keys, read before a write changes them. */
    private static String keysForArgs(SQLiteDatabase db, Table table, String keys, String[] selectionArgs) {
        StringBuilder ids = new StringBuilder();
        // The keysIn selection still contains the caller's placeholders, so the arguments are
        // bound here.
        Cursor cursor = db.query(table.mTable, new String[]{table.mKey}, keys, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            // For example, keys 4, 9 and 12 give "task_id IN (4,9,12)"; no match gives "task_id IN
            // ()", which SQLite accepts and which matches nothing.
            ids.append(ids.length() == 0 ? "" : ",").append(cursor.getLong(0));
        }
        cursor.close();
        return table.mKey + " IN (" + ids + ")";
    }

    /**
     * Derives task_dueday (Julian day) and task_dueminute from task_duedate: all-day tasks in UTC,
     * the others in their time zone (the device's when none is set). Tasks without a date
     * (Long.MAX_VALUE) get the largest day.
     */
    private static void updateDueDays(SQLiteDatabase db, String where) {
        Cursor cursor = db.query(TASKS.mTable, new String[]{"task_id", "task_duedate", "task_allday", "task_timezone"},
                where, null, null, null, null);
        while (cursor.moveToNext()) {
            long due = cursor.getLong(1);
            ContentValues values = new ContentValues();
            // Long.MAX_VALUE marks a task with no due date.
            if (due == Long.MAX_VALUE) {
                values.put("task_dueday", Integer.MAX_VALUE);
                values.put("task_dueminute", 0);
            } else {
                // Column 2 is task_allday and column 3 is task_timezone, as in the projection
                // above.
                TimeZone zone = cursor.getInt(2) != 0 ? TimeZone.getTimeZone("UTC")
                        : cursor.isNull(3) ? TimeZone.getDefault() : TimeZone.getTimeZone(cursor.getString(3));
                // getOffset takes the instant, so daylight saving time at the due moment is
                // included.
                long local = due + zone.getOffset(due);
                // 2440588 is the Julian day of 1970-01-01, and floorDiv rounds instants before the
                // epoch down to the earlier day. For example, due 0 in a zone at -5 h gives local
                // -18,000,000, floorDiv -1 and day 2440587; floorMod gives 68,400,000, and /
                // 60,000 that is minute 1140.
                values.put("task_dueday", (int) Math.floorDiv(local, 86400000L) + 2440588);
                values.put("task_dueminute", (int) (Math.floorMod(local, 86400000L) / 60000L));
            }
            // Each task is written by its own id, since each may have a different zone.
            db.update(TASKS.mTable, values, "task_id = " + cursor.getLong(0), null);
        }
        cursor.close();
    }

    /** Notifies the table's Uri (observers of the authority's root with descendants hear it). */
    /**
     * Sets reminder_alarm_time of the matching reminders to their task's due date less their
     * minutes; 0 when the task has no due date.
     */
    private static void updateAlarmTimes(SQLiteDatabase db, String where) {
        // For example, a due date of 1,000,000,000 with 15 minutes gives 1,000,000,000 - 900,000 =
        // 999,100,000. The where clause may itself be a subquery on tasks, as update passes it.
        db.execSQL("UPDATE reminders SET reminder_alarm_time = (SELECT CASE WHEN task_duedate = " + Long.MAX_VALUE
                + " THEN 0 ELSE task_duedate - reminders.reminder_minutes * 60000 END FROM tasks "
                + "WHERE tasks.task_id = reminders.task_id) WHERE " + where);
    }

    private void notifyChange(Table table, boolean sync) {
        Context context = getContext();
        if (context != null) {
            // syncToNetwork is true only for the app's changes, so a sync adapter's own writes do
            // not request another sync.
            context.getContentResolver().notifyChange(Uri.withAppendedPath(TasksContract.CONTENT_URI, table.mPath), null, !sync);
        }
    }
}
