package com.dorderex.noos.android.db.tasks

import android.database.Cursor
import com.dorderex.noos.android.db.getBoolean

/**
 * Reads the cursor's current row in the column order of [PROJECTION] and never moves the cursor.
 */
class RealAndroidTaskList(private val cursor: Cursor) : AndroidTaskList {
    override val localId: String? get() = cursor.getString(0)
    override val syncId: String? get() = cursor.getString(1)
    override val name: String get() = cursor.getString(2).orEmpty()
    override val etag: String? get() = cursor.getString(3)
    override val primary: Boolean get() = getBoolean(cursor, 4)

    companion object {
        val PROJECTION = arrayOf("tasklist_id", "sync_external_id", "tasklist_name", "tasklist_etag", "tasklist_is_primary")
    }
}
