/*
 * Extension properties and functions turn a Microsoft task into Android task fields: due time in
 * milliseconds, recurrence rule, completion flag, detailed status, priority, sensitivity and
 * reminder. Every task is treated as all-day in UTC, and both the due date and the recurrence
 * conversion read these fixed values.
 */
package com.dorderex.noos.android.microsoft.db

import android.provider.CalendarContract.Calendars
import com.dorderex.noos.android.db.tasks.AndroidReminder
import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.microsoft.model.Sensitivity
import com.dorderex.noos.microsoft.model.Task

/**
 * A task without a due date gets Long.MAX_VALUE.
 */
val Task.dueDate get() = dueDateTime?.let { it.toMillis(timeZone, allDay) } ?: Long.MAX_VALUE
val Task.rrule get() = recurrence?.toRrule(allDay)

fun Task.Status.toAndroidStatus() = this == Task.Status.completed
fun Task.Status.toAndroidStatusDetailed() = when (this) {
    Task.Status.notStarted -> AndroidTask.StatusDetailed.NOT_STARTED
    Task.Status.inProgress -> AndroidTask.StatusDetailed.IN_PROGRESS
    Task.Status.completed -> AndroidTask.StatusDetailed.COMPLETED
    Task.Status.waitingOnOthers -> AndroidTask.StatusDetailed.WAITING_ON_OTHERS
    Task.Status.deferred -> AndroidTask.StatusDetailed.DEFERRED
}
fun Task.Importance.toAndroidPriority() = when (this) {
    Task.Importance.low -> AndroidTask.Priority.LOW
    // Normal importance maps to NONE, not to a middle priority.
    Task.Importance.normal -> AndroidTask.Priority.NONE
    Task.Importance.high -> AndroidTask.Priority.HIGH
}
fun Sensitivity.toAndroidSensitivity() = when (this) {
    Sensitivity.normal -> AndroidTask.Sensitivity.NORMAL
    Sensitivity.personal -> AndroidTask.Sensitivity.PERSONAL
    Sensitivity.private_ -> AndroidTask.Sensitivity.PRIVATE
    Sensitivity.confidential -> AndroidTask.Sensitivity.CONFIDENTIAL
}

/**
 * Gives ALERT only when the reminder is on, otherwise null.
 */
val Task.reminderMethod get() = isReminderOn.takeIf { it }?.let { AndroidReminder.ReminderMethod.ALERT }
/**
 * Throws if reminderDateTime is null; a reminder 1,800,000 ms before the due time gives 30, and a
 * reminder after it gives a negative count.
 */
val Task.reminderMinutesBeforeStart get() = ((dueDate - reminderDateTime!!.toMillis("UTC", false)) / 1000 / 60).toInt()

val Task.allDay: Boolean get() = true
val Task.timeZone: String get() = "UTC"

/**
 * The list a task folder becomes is the user's own (access level of an owner, 700, as the calendar
 * provider counts) and keeps its dates in UTC, like the folder's tasks.
 */
const val TASK_FOLDER_ACCESS_LEVEL = Calendars.CAL_ACCESS_OWNER
const val TASK_FOLDER_TIME_ZONE = "UTC"
