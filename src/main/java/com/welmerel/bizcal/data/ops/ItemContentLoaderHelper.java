package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.Category;

import java.util.ArrayList;

/**
 * Loads the content that hangs on one item.
 */
public abstract class ItemContentLoaderHelper {

    /**
     * Returns the categories given to the task or event, in their sort order.
     */
    public static ArrayList<Category> loadCategoriesForItem(Context context, String itemId, boolean isTask) {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TasksContract.Categories.ITEMS_URI, null, "itemId = ? AND isTask = ?",
                new String[]{itemId, isTask ? "1" : "0"}, "sortOrder ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                categories.add(new Category().fromCursor(cursor));
            }
            cursor.close();
        }
        return categories;
    }
}
