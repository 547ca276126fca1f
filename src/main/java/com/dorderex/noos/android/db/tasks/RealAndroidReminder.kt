package com.dorderex.noos.android.db.tasks

import android.database.Cursor

/**
 * Reads the cursor's current row in the column order of RealAndroidReminderDb's projection:
 * 0 reminder_id, 1 task_id, 2 minutes, 3 method, 4 alarm time, 5 status, 6 deleted flag.
 */
class RealAndroidReminder(private val cursor: Cursor) : AndroidReminder {
    override val localId: String get() = cursor.getString(0)
    override val minutes: Long get() = cursor.getLong(2)
    override val method: AndroidReminder.ReminderMethod get() = AndroidReminder.ReminderMethod.from(cursor.getInt(3))
    override val reminderAlertTime: Long get() = cursor.getLong(4)
}
