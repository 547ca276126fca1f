package com.dorderex.noos.android.db.tasks

import com.dorderex.noos.android.db.DbValue

/**
 * A task reminder row (TasksContract.Reminders).
 */
interface AndroidReminder {
    val localId: String
    val minutes: Long
    val method: ReminderMethod
    val reminderAlertTime: Long

    /**
     * Stored as the same codes as the calendar side's reminder methods.
     */
    enum class ReminderMethod : DbValue {
        DEFAULT,
        ALERT,
        EMAIL,
        SMS,
        ALARM;

        override fun toValue() = ordinal

        internal companion object {

            /**
             * Codes outside 0..4 read as ALERT.
             */
            fun from(value: Int): ReminderMethod = values().getOrElse(value) { ALERT }
        }
    }
}
