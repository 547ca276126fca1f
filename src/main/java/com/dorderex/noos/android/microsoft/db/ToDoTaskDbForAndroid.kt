/*
 * Maps To Do tasks and their checklist items onto rows of the Android task store, in both
 * directions. The get* methods read the list's dirty or deleted rows and sort them on two tests:
 * whether the row has a sync id yet (new or changed) and whether it has a parent id (checklist
 * item or task). insert and update write the task row, then setReminderAndCategories adds reminder
 * and category rows keyed by the task's sync id and list; update deletes the old ones first. A
 * checklist item is a task row whose parent id is its task's local id. Every date conversion uses
 * TIME_ZONE.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.tasks.AndroidReminder
import com.dorderex.noos.android.db.tasks.AndroidReminderDb
import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.android.db.tasks.AndroidTaskCategoryDb
import com.dorderex.noos.android.db.tasks.AndroidTaskDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.ToDoTaskDb
import com.dorderex.noos.microsoft.model.PatternedRecurrence
import com.dorderex.noos.microsoft.model.RecurrenceRange
import com.dorderex.noos.microsoft.model.ToDoCheckListItemInsert
import com.dorderex.noos.microsoft.model.ToDoCheckListItemUpdate
import com.dorderex.noos.microsoft.model.ToDoTask
import com.dorderex.noos.microsoft.model.ToDoTaskCheckListItem
import com.dorderex.noos.microsoft.model.ToDoTaskInsert
import com.dorderex.noos.microsoft.model.ToDoTaskUpdate
import com.dorderex.noos.ops.SyncData

/**
 * Keeps a To Do list's tasks as the tasks of the Android list with the list's id as sync id, and
 * each task's checklist items as its child tasks (parent id: the task's local id). As for Outlook
 * tasks, dates are all-day in UTC; the etag is the task's change key.
 */
class ToDoTaskDbForAndroid(
    private val taskDb: AndroidTaskDb,
    private val reminderDb: AndroidReminderDb,
    private val categoryDb: AndroidTaskCategoryDb
) : ToDoTaskDb {

    /**
     * A row with neither sync id nor parent id is a task not yet on the server; unsynced rows with
     * a parent go to getNewCheckListItems instead.
     */
    override fun getNewTasks(data: SyncData, toDoTaskListId: String): List<ToDoTaskInsert> = dirty(data, toDoTaskListId) {
        if (it.syncId == null && it.parentId == null) it.toInsertToDoTask(reminderOf(data, it), categoriesOf(data, it)) else null
    }

    /**
     * A synced row without a parent is a changed task.
     */
    override fun getDirtyTasks(data: SyncData, toDoTaskListId: String): List<ToDoTaskUpdate> = dirty(data, toDoTaskListId) {
        if (it.syncId != null && it.parentId == null) {
            // The reminder row is read whole, not through reminderOf, because both its date-time
            // and its minutes are sent; only the first reminder counts.
            val reminder = reminderDb.getReminders(data.account(), it.localId) { r -> r }.firstOrNull()
            it.toUpdateToDoTask(reminder?.toToDoDateTimeTimeZone(it), reminder?.minutes?.toInt(), categoriesOf(data, it))
        } else null
    }

    /**
     * Keeps the deleted rows that have no parent id.
     */
    override fun getDeletedTasks(data: SyncData, toDoTaskListId: String): List<String> =
        deleted(data, toDoTaskListId, checkListItems = false)

    /**
     * Null when the list has no row with that sync id.
     */
    override fun getToDoTaskChangeKey(data: SyncData, id: String, toDoTaskListId: String): String? =
        taskDb.getTask(data.account(), id, toDoTaskListId) { it.etag }

    /**
     * The parentId passed in is stored as the row's parent id, which the reads here compare with
     * local ids.
     */
    override fun insertCheckListItem(
        data: SyncData,
        task: ToDoTask,
        checkListItem: ToDoTaskCheckListItem,
        toDoTaskListId: String,
        parentId: String?
    ) {
        // The item has no due date, so it gets Long.MAX_VALUE as tasks without one do; its checked
        // state goes into status while completed stays false, and it carries the parent task's
        // etag.
        taskDb.insert(
            account = data.account(), syncId = checkListItem.id, taskListSyncId = toDoTaskListId,
            dueTime = Long.MAX_VALUE, allDay = true, timeZone = TIME_ZONE, rrule = null,
            completed = false, status = checkListItem.isChecked, priority = AndroidTask.Priority.NONE,
            title = checkListItem.displayName, attendees = 0, location = "", notes = null, calendar = "",
            statusDetailed = null, confidentiality = null, assignee = null, owner = null, startTime = null,
            completionDate = null, eTag = task.etag, parentId = parentId
        )
    }

    override fun updateCheckListItem(
        data: SyncData,
        changedKey: String,
        checkListItem: ToDoTaskCheckListItem,
        toDoTaskListId: String,
        localId: String,
        parentId: String?
    ) {
        // Only status, title and eTag are passed, with changedKey stored as the etag.
        taskDb.update(
            data.account(), checkListItem.id, toDoTaskListId, localId,
            status = Optional.some(checkListItem.isChecked),
            title = Optional.some(checkListItem.displayName),
            eTag = Optional.some(changedKey)
        )
    }

    override fun getSyncIdFromLocalId(data: SyncData, localId: String, toDoTaskListId: String): String? =
        taskDb.getTaskByLocalId(data.account(), localId) { it.syncId }

    override fun getLocalId(data: SyncData, syncId: String, toDoTaskListId: String): String? =
        taskDb.getTask(data.account(), syncId, toDoTaskListId) { it.localId }

    /**
     * Two steps: the item's row gives its parent's local id, which getSyncIdFromLocalId turns into
     * the parent's sync id; null if the row is missing, has no parent, or the parent has no sync
     * id.
     */
    override fun getParentSyncId(data: SyncData, checkListItemId: String, toDoTaskListId: String): String? =
        taskDb.getTask(data.account(), checkListItemId, toDoTaskListId) { it.parentId }
            ?.let { getSyncIdFromLocalId(data, it, toDoTaskListId) }

    /**
     * Keeps the deleted rows that have a parent id.
     */
    override fun getDeletedCheckListItems(data: SyncData, toDoTaskListId: String): List<String> =
        deleted(data, toDoTaskListId, checkListItems = true)

    /**
     * Synced rows with a parent are changed checklist items.
     */
    override fun getDirtyCheckListItems(data: SyncData, toDoTaskListId: String): List<ToDoCheckListItemUpdate> =
        dirty(data, toDoTaskListId) { if (it.syncId != null && it.parentId != null) it.toUpdateToDoCheckListItem() else null }

    /**
     * Unsynced rows with a parent are new checklist items.
     */
    override fun getNewCheckListItems(data: SyncData, toDoTaskListId: String): List<ToDoCheckListItemInsert> =
        dirty(data, toDoTaskListId) { if (it.syncId == null && it.parentId != null) it.toInsertToDoCheckListItem() else null }

    /**
     * The list is filtered by equality on parentId, so a null argument keeps only items whose
     * parentId is null.
     */
    override fun getNewCheckListItems(data: SyncData, toDoTaskListId: String, parentId: String?): List<ToDoCheckListItemInsert> =
        getNewCheckListItems(data, toDoTaskListId).filter { it.parentId == parentId }

    override fun insert(data: SyncData, task: ToDoTask, toDoTaskListId: String) {
        val account = data.account()
        // completed is always false while status is true only for Status.completed; e.g. a
        // completed task is written with status = true, completed = false.
        taskDb.insert(
            account = account, syncId = task.id, taskListSyncId = toDoTaskListId, dueTime = task.dueDate,
            allDay = true, timeZone = TIME_ZONE, rrule = task.rrule, completed = false,
            status = task.status == ToDoTask.Status.completed, priority = task.priority, title = task.title,
            attendees = 0, location = "", notes = task.body?.content, calendar = "",
            statusDetailed = task.status?.toAndroidStatusDetailed(), confidentiality = null, assignee = null,
            owner = null, startTime = task.startDateTime?.toMillis(TIME_ZONE, true),
            completionDate = task.completedDateTime?.toMillis(TIME_ZONE, true), eTag = task.etag
        )
        // Runs after the row is written; the reminder and categories are keyed by task.id and the
        // list, not by the row's local id.
        setReminderAndCategories(data, task, toDoTaskListId)
    }

    override fun update(data: SyncData, task: ToDoTask, toDoTaskListId: String, localId: String?) {
        val account = data.account()
        // Every synced field is passed, the nullable ones such as notes or startTime included.
        taskDb.update(
            account, task.id, toDoTaskListId, localId,
            dueTime = Optional.some(task.dueDate),
            rrule = Optional.some(task.rrule),
            status = Optional.some(task.status == ToDoTask.Status.completed),
            priority = Optional.some(task.priority),
            title = Optional.some(task.title),
            notes = Optional.some(task.body?.content),
            startTime = Optional.some(task.startDateTime?.toMillis(TIME_ZONE, true)),
            completionDate = Optional.some(task.completedDateTime?.toMillis(TIME_ZONE, true)),
            eTag = Optional.some(task.etag)
        )
        // reminders and categories are replaced wholesale, as for Outlook tasks
        reminderDb.getReminders(account, task.id, toDoTaskListId) { it.localId }.forEach { reminderDb.delete(account, it) }
        categoryDb.getCategories(account, task.id, toDoTaskListId) { it.localId }.forEach { categoryDb.delete(account, it) }
        // Must come after the deletions above, or the new reminder and categories would sit beside
        // the old ones.
        setReminderAndCategories(data, task, toDoTaskListId)
    }

    override fun delete(data: SyncData, id: String, toDoTaskListId: String) {
        taskDb.delete(data.account(), id, toDoTaskListId)
    }

    private fun setReminderAndCategories(data: SyncData, task: ToDoTask, listId: String) {
        val account = data.account()
        val reminder = task.reminderDateTime
        // the provider counts a reminder back from the due date, so one without a due date is not kept
        if (task.isReminderOn == true && reminder != null && task.dueDateTime != null) {
            // Due date (all-day) minus reminder time (not all-day), in whole minutes, truncated;
            // e.g. due at 00:00 UTC with the reminder at 09:00 the day before gives 54,000,000 ms
            // / 60000 = 900. A reminder after the due date gives a negative count.
            val minutes = (task.dueDate - reminder.toMillis(TIME_ZONE, false)) / 60000
            reminderDb.insert(account, task.id, listId, AndroidReminder.ReminderMethod.ALERT, minutes.toInt())
        }
        // The index is each category's position; e.g. ["Work", "Home"] stores Work at 0 and Home
        // at 1.
        task.categories.forEachIndexed { i, name -> categoryDb.insert(account, task.id, listId, name, i) }
    }

    /**
     * Null when the task has no reminder; only the first one is used.
     */
    private fun reminderOf(data: SyncData, task: AndroidTask) =
        reminderDb.getReminders(data.account(), task.localId) { it.toToDoDateTimeTimeZone(task) }.firstOrNull()

    private fun categoriesOf(data: SyncData, task: AndroidTask) =
        categoryDb.getCategories(data.account(), task.localId) { it.name }

    /**
     * One query serves all the dirty reads: the mapper returns null for rows that don't fit its
     * test and filterNotNull drops them.
     */
    private fun <T> dirty(data: SyncData, listId: String, mapper: (AndroidTask) -> T?): List<T> =
        taskDb.getDirtyTasks(data.account(), listId, mapper).filterNotNull()

    /** Sync ids of the deleted rows of the list: the tasks, or the checklist items. */
    private fun deleted(data: SyncData, listId: String, checkListItems: Boolean): List<String> =
        taskDb.getDeletedTasks(data.account(), listId).filter {
            (taskDb.getTask(data.account(), it, listId) { task -> task.parentId } != null) == checkListItems
        }
}

/** A missing due date is Long.MAX_VALUE, as the tasks provider keeps it. */
private val ToDoTask.dueDate get() = dueDateTime?.toMillis(TIME_ZONE, true) ?: Long.MAX_VALUE
/**
 * Builds a new PatternedRecurrence from the pattern and a RecurrenceRange of only the range's type
 * and an empty string, then converts it with toRrule(true); null when the task has no recurrence.
 */
private val ToDoTask.rrule get() = recurrence?.let { PatternedRecurrence(it.pattern, RecurrenceRange(it.range.type, "")).toRrule(true) }
/**
 * Only low and high map to a priority; normal, null and any other value fall to NONE.
 */
private val ToDoTask.priority get() = when (importance) {
    ToDoTask.Importance.low -> AndroidTask.Priority.LOW
    ToDoTask.Importance.high -> AndroidTask.Priority.HIGH
    else -> AndroidTask.Priority.NONE
}
/**
 * A one-to-one mapping of the five statuses; the when must stay exhaustive if a status is added.
 */
private fun ToDoTask.Status.toAndroidStatusDetailed() = when (this) {
    ToDoTask.Status.notStarted -> AndroidTask.StatusDetailed.NOT_STARTED
    ToDoTask.Status.inProgress -> AndroidTask.StatusDetailed.IN_PROGRESS
    ToDoTask.Status.completed -> AndroidTask.StatusDetailed.COMPLETED
    ToDoTask.Status.waitingOnOthers -> AndroidTask.StatusDetailed.WAITING_ON_OTHERS
    ToDoTask.Status.deferred -> AndroidTask.StatusDetailed.DEFERRED
}
/**
 * The single zone used by every conversion in this file.
 */
private const val TIME_ZONE = "UTC"
