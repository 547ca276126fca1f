package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welmerel.bizcal.data.model.HistoryItem;

import java.util.ArrayList;

/**
 * The history of the user's inputs by type (2 event titles, 3 locations, 4 attendees, 5 task
 * titles, 13 time zones), kept in the app's database "history.db"; most used first.
 */
public class HistoryManager {

    private static final String TABLE = "history";
    private static final String ORDER = "count DESC, timestamp DESC";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    private final SQLiteOpenHelper mHelper;

    public HistoryManager(Context context) {
        mHelper = getHelper(context.getApplicationContext());
    }

    /** One open database per application. */
    private static synchronized SQLiteOpenHelper getHelper(Context app) {
        if (sHelper != null && sContext == app) {
            return sHelper;
        }
        sContext = app;
        sHelper = new SQLiteOpenHelper(app, "history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, "
                        + "content TEXT NOT NULL, count INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0, "
                        + "UNIQUE (type, content))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return sHelper;
    }

    /**
     * Returns a cursor over at most max items of the type, most used first.
     */
    public Cursor getItemsCursor(int max, int type) {
        return mHelper.getReadableDatabase().query(TABLE, null, "type = ?", new String[]{String.valueOf(type)},
                null, null, ORDER, String.valueOf(max));
    }

    /**
     * Returns the item of the type with exactly this content, or null.
     */
    public HistoryItem getItem(int type, String content) {
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, "type = ? AND content = ?",
                new String[]{String.valueOf(type), content}, null, null, null)) {
            if (cursor.moveToFirst()) {
                HistoryItem item = new HistoryItem();
                item.fromCursor(cursor);
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the items of the type used at least minCount times, most used first.
     */
    public ArrayList<HistoryItem> getItems(int type, int minCount) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, "type = ? AND count >= ?",
                new String[]{String.valueOf(type), String.valueOf(minCount)}, null, null, ORDER)) {
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.fromCursor(cursor);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Stores a new item or updates the stored one of the same type and content.
     */
    public void addOrEditItem(HistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("type", item.getType());
        values.put("content", item.getContent());
        values.put("count", item.getCount());
        values.put("timestamp", item.getTimestamp());
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        item.setId(id);
    }
}
