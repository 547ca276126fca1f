/*
 * Builds the Microsoft create and update payloads from a local task, with the reminder and
 * categories supplied by the caller. Both paths share the private mappers below for the due date,
 * status, priority to importance and sensitivity. Timestamps are converted with the task's time
 * zone and all-day flag. Insert fills every field positionally, while update starts from the
 * task's syncId and sets each field through its setter calls.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidReminder
import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.microsoft.model.DateTimeTimeZone
import com.dorderex.noos.microsoft.model.ItemBody
import com.dorderex.noos.microsoft.model.Sensitivity
import com.dorderex.noos.microsoft.model.Task
import com.dorderex.noos.microsoft.model.TaskInsert
import com.dorderex.noos.microsoft.model.TaskUpdate
import java.util.concurrent.TimeUnit

/**
 * Status prefers the detailed value and falls back to the boolean status. A missing sensitivity
 * defaults to normal, and the description is always sent as an HTML body.
 */
fun AndroidTask.toInsert(
        reminder: DateTimeTimeZone?,
        categories: List<String>
): TaskInsert {
    return TaskInsert(
            localId,
            title,
            getDueDateTime(),
            statusDetailed?.toStatus() ?: status.toStatus(),
            ItemBody(description, ItemBody.ContentType.html),
            priority.toImportance(),
            rrule?.toPatternedRecurrence(dueDate, timeZone),
            sensitivity?.toSensitivity() ?: Sensitivity.normal,
            reminder,
            categories,
            assignedTo,
            owner,
            startDateTime?.toDateTimeTimeZone(timeZone, allDay),
            completedDateTime?.toDateTimeTimeZone(timeZone, allDay)
    )
}

fun AndroidTask.toUpdate(
        reminder: DateTimeTimeZone?,
        categories: List<String>
): TaskUpdate {
    // syncId!! requires a task that has already been synced; a task that was never pushed throws
    // NullPointerException here.
    return TaskUpdate(syncId!!).apply {
        subject(title)
        dueDateTime(getDueDateTime())
        status(statusDetailed?.let(AndroidTask.StatusDetailed::toStatus) ?: status.toStatus())
        body(ItemBody(description, ItemBody.ContentType.html))
        importance(priority.toImportance())
        recurrence(rrule?.toPatternedRecurrence(dueDate, timeZone))
        // Unlike insert, a null sensitivity skips the setter instead of sending normal.
        sensitivity?.let { sensitivity(it.toSensitivity()) }
        reminderDateTime(reminder)
        categories(categories)
        assignedTo(assignedTo)
        owner(owner)
        startDateTime(startDateTime?.toDateTimeTimeZone(timeZone, allDay))
        completedDateTime(completedDateTime?.toDateTimeTimeZone(timeZone, allDay))
    }
}

// A due date of Long.MAX_VALUE means the task has no due date
private fun AndroidTask.getDueDateTime(): DateTimeTimeZone? {
    return if (dueDate == Long.MAX_VALUE) null else dueDate.toDateTimeTimeZone(timeZone, allDay)
}

private fun AndroidTask.StatusDetailed.toStatus(): Task.Status = when (this) {
    AndroidTask.StatusDetailed.NOT_STARTED -> Task.Status.notStarted
    AndroidTask.StatusDetailed.DEFERRED -> Task.Status.deferred
    AndroidTask.StatusDetailed.WAITING_ON_OTHERS -> Task.Status.waitingOnOthers
    AndroidTask.StatusDetailed.IN_PROGRESS -> Task.Status.inProgress
    AndroidTask.StatusDetailed.COMPLETED -> Task.Status.completed
}

/**
 * Without a detailed status only two states are possible: false maps to notStarted and true to
 * completed.
 */
private fun Boolean.toStatus(): Task.Status = if (!this) Task.Status.notStarted else Task.Status.completed

/**
 * Five priorities collapse into three importances, so VERY_LOW and LOW both send low, and HIGH and
 * VERY_HIGH both send high.
 */
private fun AndroidTask.Priority.toImportance(): Task.Importance = when (this) {
    AndroidTask.Priority.VERY_LOW -> Task.Importance.low
    AndroidTask.Priority.LOW -> Task.Importance.low
    AndroidTask.Priority.NONE -> Task.Importance.normal
    AndroidTask.Priority.HIGH -> Task.Importance.high
    AndroidTask.Priority.VERY_HIGH -> Task.Importance.high
}

private fun AndroidTask.Sensitivity.toSensitivity(): Sensitivity = when (this) {
    AndroidTask.Sensitivity.NORMAL -> Sensitivity.normal
    AndroidTask.Sensitivity.PERSONAL -> Sensitivity.personal
    AndroidTask.Sensitivity.PRIVATE -> Sensitivity.private_
    AndroidTask.Sensitivity.CONFIDENTIAL -> Sensitivity.confidential
}

/**
 * The reminder time is the due date minus the offset. For example, a due date of 1,000,000,000 ms
 * with minutes = 15 gives 1,000,000,000 − 900,000 = 999,100,000 ms. That value is converted with
 * the task's zone, but without the all-day flag.
 */
fun AndroidReminder.toDateTimeTimeZone(task: AndroidTask) = (task.dueDate
        - TimeUnit.MINUTES.toMillis(minutes)).toDateTimeTimeZone(task.timeZone)
