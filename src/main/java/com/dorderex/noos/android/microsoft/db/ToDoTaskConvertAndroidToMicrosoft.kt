/*
 * Turns Android task rows into Microsoft To Do payloads for inserting and updating tasks and
 * checklist items, plus reminder and recurrence values. Inserts pass every field to a constructor.
 * Updates start from localId and syncId and set each field through builder calls, so they need a
 * task that already has a syncId. Each date goes through toDateTimeTimeZone with the task's time
 * zone and all-day flag, except reminders, which are always converted as not all-day.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidReminder
import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.microsoft.model.DateTimeTimeZone
import com.dorderex.noos.microsoft.model.ItemBody
import com.dorderex.noos.microsoft.model.PatternedRecurrenceTasks
import com.dorderex.noos.microsoft.model.RecurrenceRangeTasks
import com.dorderex.noos.microsoft.model.ToDoCheckListItemInsert
import com.dorderex.noos.microsoft.model.ToDoCheckListItemUpdate
import com.dorderex.noos.microsoft.model.ToDoTask
import com.dorderex.noos.microsoft.model.ToDoTaskInsert
import com.dorderex.noos.microsoft.model.ToDoTaskUpdate

/////////////////////////////////////////////////////////////////////////////////////////////////
// Task
/////////////////////////////////////////////////////////////////////////////////////////////////

fun AndroidTask.toInsertToDoTask(
  reminder: DateTimeTimeZone?,
  categories: List<String>,
): ToDoTaskInsert {
  // The detailed status wins when present; otherwise the done flag picks notStarted or completed.
  // Recurrence is built only when rrule is non-null and is anchored on dueDate. Reminder and
  // categories pass through unchanged.
  return ToDoTaskInsert(
    localId,
    title,
    dueDateTime,
    statusDetailed?.toStatus() ?: status.toStatus(),
    ItemBody(description, ItemBody.ContentType.text),
    priority.toImportance(),
    rrule?.let { toPatternedRecurrenceTaskInsert(it, dueDate, timeZone) },
    reminder,
    categories,
    startDateTime?.toDateTimeTimeZone(timeZone, allDay),
    completedDateTime?.toDateTimeTimeZone(timeZone, allDay)
  )
}

fun AndroidTask.toUpdateToDoTask(
  reminder: DateTimeTimeZone?,
  reminderStatus: Int?,
  categories: List<String>,
): ToDoTaskUpdate {
  // syncId!! throws for a task that has no syncId yet.
  return ToDoTaskUpdate(localId, syncId!!).apply {
    title(title)
    dueDateTime(dueDateTime)
    status(statusDetailed?.toStatus() ?: status.toStatus())
    body(ItemBody(description, ItemBody.ContentType.text))
    importance(priority.toImportance())
    // recurrence is called with null when the task has no rrule.
    recurrence(
      rrule?.let {
        toPatternedRecurrenceTaskUpdate(it, dueDate, timeZone)
      }
    )
    // The reminder time and its on/off status are sent exactly as the caller passed them,
    // including null.
    reminderDateTime(reminder)
    isReminderOn(reminderStatus)
    categories(categories)
    startDateTime(startDateTime?.toDateTimeTimeZone(timeZone, allDay))
    completedDateTime(completedDateTime?.toDateTimeTimeZone(timeZone, allDay))
  }
}

/**
 * Long.MAX_VALUE marks a task without a due date and yields null. Any other value is converted in
 * the task's time zone, honouring allDay.
 */
private val AndroidTask.dueDateTime get() = if (dueDate == Long.MAX_VALUE) null else dueDate.toDateTimeTimeZone(timeZone, allDay)

/**
 * Used in place of the boolean status whenever the task has a detailed status.
 */
private fun AndroidTask.StatusDetailed.toStatus() = when (this) {
  AndroidTask.StatusDetailed.NOT_STARTED -> ToDoTask.Status.notStarted
  AndroidTask.StatusDetailed.DEFERRED -> ToDoTask.Status.deferred
  AndroidTask.StatusDetailed.WAITING_ON_OTHERS -> ToDoTask.Status.waitingOnOthers
  AndroidTask.StatusDetailed.IN_PROGRESS -> ToDoTask.Status.inProgress
  AndroidTask.StatusDetailed.COMPLETED -> ToDoTask.Status.completed
}

private fun Boolean.toStatus() = when (this) {
  false -> ToDoTask.Status.notStarted
  true -> ToDoTask.Status.completed
}

/**
 * Five priorities fold into three importances: VERY_LOW and LOW become low, HIGH and VERY_HIGH
 * become high, and NONE becomes normal.
 */
private fun AndroidTask.Priority.toImportance(): ToDoTask.Importance {
  return when (this) {
    AndroidTask.Priority.VERY_LOW -> ToDoTask.Importance.low
    AndroidTask.Priority.LOW -> ToDoTask.Importance.low
    AndroidTask.Priority.NONE -> ToDoTask.Importance.normal
    AndroidTask.Priority.HIGH -> ToDoTask.Importance.high
    AndroidTask.Priority.VERY_HIGH -> ToDoTask.Importance.high
  }
}

/////////////////////////////////////////////////////////////////////////////////////////////////
// CheckListItem
/////////////////////////////////////////////////////////////////////////////////////////////////

fun AndroidTask.toInsertToDoCheckListItem() =
  ToDoCheckListItemInsert(localId, parentId, title, status)

/**
 * Like the task update, this needs a syncId. The title becomes displayName and the status flag
 * becomes isChecked.
 */
fun AndroidTask.toUpdateToDoCheckListItem() =
  ToDoCheckListItemUpdate(localId, syncId!!).apply {
    displayName(title)
    isChecked(status)
  }

/////////////////////////////////////////////////////////////////////////////////////////////////
// Reminder
/////////////////////////////////////////////////////////////////////////////////////////////////

fun AndroidReminder.toToDoDateTimeTimeZone(task: AndroidTask) = reminderAlertTime.toDateTimeTimeZone(task.timeZone, false)

/////////////////////////////////////////////////////////////////////////////////////////////////
// Recurrence
/////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * A task's RRULE as a To Do recurrence: the pattern of [toPatternedRecurrence], of the range only
 * its type (To Do tasks recur from their due date).
 */
fun toPatternedRecurrenceTaskInsert(rrule: String, dueDate: Long, timeZone: String): PatternedRecurrenceTasks =
  rrule.toPatternedRecurrence(dueDate, timeZone).let { PatternedRecurrenceTasks(it.pattern, RecurrenceRangeTasks(it.range.type)) }

/** The same recurrence for an update of the task. */
fun toPatternedRecurrenceTaskUpdate(rrule: String, dueDate: Long, timeZone: String): PatternedRecurrenceTasks =
  rrule.toPatternedRecurrence(dueDate, timeZone, isUpdate = true)
    .let { PatternedRecurrenceTasks(it.pattern, RecurrenceRangeTasks(it.range.type)) }
