/*
 * Wraps a cursor on a tasks-provider row and reads each column again on every property access, so
 * the values follow whatever row the cursor is on and last only while it stays open. The column
 * indices used by the getters are fixed by the order of PROJECTION, which callers must pass to the
 * query.
 */
package com.dorderex.noos.android.db.tasks

import android.database.Cursor
import com.dorderex.noos.android.db.getBoolean
import java.util.TimeZone

/**
 * Reads the cursor's current row in the column order of [PROJECTION] and never moves the cursor.
 */
class RealAndroidTask(private val cursor: Cursor) : AndroidTask {
    override val localId: String get() = cursor.getString(0)
    override val syncId: String? get() = cursor.getString(1)
    /**
     * RealAndroidTaskDb.insert stores a missing parent as an empty string, so an empty value is
     * read back as null, meaning a top-level task.
     */
    override val parentId: String? get() = cursor.getString(2)?.takeIf { it.isNotEmpty() }
    override val etag: String? get() = cursor.getString(3)
    override val title: String get() = cursor.getString(4).orEmpty()
    override val description: String? get() = cursor.getString(5)
    override val assignedTo: String? get() = cursor.getString(6)
    override val owner: String? get() = cursor.getString(7)
    override val dueDate: Long get() = cursor.getLong(8)
    override val dueMinute: Int get() = cursor.getInt(9)
    override val allDay: Boolean get() = getBoolean(cursor, 10)
    /**
     * A row with no zone is read in the device's default zone, so callers always get a zone id.
     */
    override val timeZone: String get() = cursor.getString(11) ?: TimeZone.getDefault().id
    override val rrule: String? get() = cursor.getString(12)
    /**
     * Cursor.getLong gives 0 for a null column, so the null check keeps "no start date" apart from
     * the epoch.
     */
    override val startDateTime: Long? get() = if (cursor.isNull(13)) null else cursor.getLong(13)
    override val completedDateTime: Long? get() = if (cursor.isNull(14)) null else cursor.getLong(14)
    override val status: Boolean get() = getBoolean(cursor, 15)
    /**
     * The stored number is used as an index into the enum's declared order; a number outside that
     * range gives null instead of throwing.
     */
    override val statusDetailed: AndroidTask.StatusDetailed?
        get() = if (cursor.isNull(16)) null else AndroidTask.StatusDetailed.values().getOrNull(cursor.getInt(16))
    /**
     * The stored priority runs from -2 to 2 and is shifted to an index from 0 to 4. For example,
     * -1 gives index 1, and an out-of-range 7 is clamped to 2 and gives index 4.
     */
    override val priority: AndroidTask.Priority
        get() = AndroidTask.Priority.values()[cursor.getInt(17).coerceIn(-2, 2) + 2]
    override val sensitivity: AndroidTask.Sensitivity?
        get() = if (cursor.isNull(18)) null else AndroidTask.Sensitivity.values().getOrNull(cursor.getInt(18))

    companion object {
        // Each name's position is the index its getter reads, so adding or moving a column means
        // changing the getters too.
        val PROJECTION = arrayOf(
            "task_id", "sync_external_id", "task_parent_id", "task_etag", "task_title", "task_description",
            "task_assigned_to", "task_owner", "task_duedate", "task_dueminute", "task_allday", "task_timezone",
            "task_rrule", "task_start_date", "task_completed_date", "task_status", "task_status_detailed",
            "task_priority", "task_sensitivity"
        )
    }
}
