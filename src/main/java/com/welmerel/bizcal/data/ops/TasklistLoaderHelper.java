/*
 * Reads task lists from the tasks provider through one private query helper that turns each row
 * into a Tasklist.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.tasks.Tasklist;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads task lists from the app's tasks provider.
 */
public class TasklistLoaderHelper {

    /**
     * The task list with this id, or null.
     */
    public static BaseCollection loadTasklist(Context context, String id) {
        // The Uri carries no sync adapter parameter, so the provider leaves out lists flagged
        // deleted, and such an id yields null.
        List<Tasklist> tasklists = query(context, "tasklist_id = ?", new String[]{id});
        return tasklists.isEmpty() ? null : tasklists.get(0);
    }

    private static List<Tasklist> query(Context context, String selection, String[] args) {
        List<Tasklist> tasklists = new ArrayList<>();
        // A null projection lets the provider use its default task list columns; rows come back
        // sorted by name.
        try (Cursor cursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, selection, args, "tasklist_name")) {
            while (cursor != null && cursor.moveToNext()) {
                tasklists.add(new Tasklist().fromCursor(cursor, context));
            }
        }
        return tasklists;
    }
}
