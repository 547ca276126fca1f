package com.dorderex.noos.android.db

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
            DEFAULT -> 0
            ALERT -> 1
            EMAIL -> 2
            SMS -> 3
            ALARM -> 4
        }

        internal companion object {

            /**
             * Codes outside 0..4 read as ALERT, not DEFAULT. toValue and from must stay in step.
             */
            fun from(value: Int): ReminderMethod = when (value) {
                0 -> DEFAULT
                1 -> ALERT
                2 -> EMAIL
                3 -> SMS
                4 -> ALARM
                else -> ALERT
            }
        }
    }
}
