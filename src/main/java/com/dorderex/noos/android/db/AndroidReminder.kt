/*
 * Exposes a stored reminder's local id, minutes count and method. The nested enum converts the
 * method to and from CalendarContract.Reminders integer constants.
 */
package com.dorderex.noos.android.db

import android.provider.CalendarContract.Reminders

interface AndroidReminder {
    val localId: Long
    val minutes: Int
    val method: ReminderMethod

    enum class ReminderMethod : DbValue {
        DEFAULT,
        ALERT,
        EMAIL,
        SMS,
        ALARM;

        override fun toValue() = when (this) {
            DEFAULT -> Reminders.METHOD_DEFAULT
            ALERT -> Reminders.METHOD_ALERT
            EMAIL -> Reminders.METHOD_EMAIL
            SMS -> Reminders.METHOD_SMS
            ALARM -> Reminders.METHOD_ALARM
        }

        internal companion object {

            /**
             * Unrecognized ints read as ALERT, not DEFAULT, so an unknown stored method is written
             * back as METHOD_ALERT.
             */
            fun from(value: Int): ReminderMethod = when (value) {
                Reminders.METHOD_DEFAULT -> DEFAULT
                Reminders.METHOD_ALERT -> ALERT
                Reminders.METHOD_EMAIL -> EMAIL
                Reminders.METHOD_SMS -> SMS
                Reminders.METHOD_ALARM -> ALARM
                else -> ALERT
            }
        }
    }
}
