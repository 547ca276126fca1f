/*
 * Maps a local AndroidTask onto the insert and update request models of the Google task API. It
 * turns the completed flag into a status string and the due date from epoch millis into an RFC
 * 3339 date-time, or into null when no due date is set.
 */
package com.dorderex.noos.android.google.db

import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.google.model.TaskInsert
import com.dorderex.noos.google.model.TaskUpdate
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

fun AndroidTask.toInsertTask(): TaskInsert {
    return TaskInsert(
        localId = localId,
        parentId = parentId,
        title = title,
        status = status.toStatus(),
        notes = description,
        dueDateTime = dueDateTime,
        allDay = allDay,
        dueMinute = dueMinute,
        timeZone = timeZone
    )
}

fun AndroidTask.toUpdateTask(): TaskUpdate {
    // syncId must already be set, because the !! throws NullPointerException for a task without
    // one.
    return TaskUpdate(
        localId = localId,
        syncId = syncId!!,
        parentId = parentId,
        title = title,
        status = status.toStatus(),
        notes = description,
        dueDateTime = dueDateTime,
        allDay = allDay,
        dueMinute = dueMinute,
        timeZone = timeZone
    )
}

private fun Boolean.toStatus(): String = when (this) {
    false -> "needsAction"
    true -> "completed"
}

private val AndroidTask.dueDateTime: String?
    get() = if (dueDate == Long.MAX_VALUE) null else {
        millisToRfc3339(dueDate, allDay)
    }

fun millisToRfc3339(millis: Long, allDay: Boolean): String {
    // timezone is irrelevant for this, because only the date is stored in the resulting rfc3339
    val zoneId = if (allDay) ZoneOffset.UTC else ZoneId.systemDefault()
    // Only the calendar date survives: it is read in UTC for all-day tasks and in the device zone
    // otherwise, then re-anchored to midnight UTC.
    val zonedDateTime = Instant.ofEpochMilli(millis)
        .atZone(zoneId)
        .toLocalDate()
        .atStartOfDay(ZoneOffset.UTC)
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zonedDateTime)
}
