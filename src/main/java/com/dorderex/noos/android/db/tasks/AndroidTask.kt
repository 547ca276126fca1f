package com.dorderex.noos.android.db.tasks

import com.dorderex.noos.android.db.DbValue

/**
 * A task row (TasksContract.Tasks). A due date of Long.MAX_VALUE means none.
 */
interface AndroidTask {
    val localId: String
    val syncId: String?
    val parentId: String?
    val etag: String?
    val title: String
    val description: String?
    val assignedTo: String?
    val owner: String?
    val dueDate: Long
    val dueMinute: Int
    val allDay: Boolean
    val timeZone: String
    val rrule: String?
    val startDateTime: Long?
    val completedDateTime: Long?
    /** True when completed. */
    val status: Boolean
    val statusDetailed: StatusDetailed?
    val priority: Priority
    val sensitivity: Sensitivity?

    enum class StatusDetailed : DbValue {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETED,
        WAITING_ON_OTHERS,
        DEFERRED;

        override fun toValue() = ordinal
    }

    /**
     * Stored as task_priority, which the app sorts descending: -2 (very low) to 2 (very high),
     * 0 for none.
     */
    enum class Priority : DbValue {
        VERY_LOW,
        LOW,
        NONE,
        HIGH,
        VERY_HIGH;

        override fun toValue() = ordinal - 2
    }

    enum class Sensitivity : DbValue {
        NORMAL,
        PERSONAL,
        PRIVATE,
        CONFIDENTIAL;

        override fun toValue() = ordinal
    }
}
