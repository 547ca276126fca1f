package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import com.dorderex.noos.android.db.Optional

/**
 * The tasks of a synced account, named by their sync id and their list's sync id.
 */
interface AndroidTaskDb {

    fun <T> getTask(account: Account, syncId: String, taskListSyncId: String, mapper: (AndroidTask) -> T): T?

    /** The mapped task with the local id, or null. */
    fun <T> getTaskByLocalId(account: Account, localId: String, mapper: (AndroidTask) -> T): T?

    /** Tasks of the list the app changed or created since the last sync. */
    fun <T> getDirtyTasks(account: Account, taskListSyncId: String, mapper: (AndroidTask) -> T): List<T>

    /** Sync ids of the list's tasks the app deleted. */
    fun getDeletedTasks(account: Account, taskListSyncId: String): List<String>

    /**
     * Stores a task the server sent; completed and status both
     * mark it done. parentId is the local id of the task it belongs to (a checklist item), if any.
     */
    fun insert(
        account: Account,
        syncId: String,
        taskListSyncId: String,
        dueTime: Long,
        allDay: Boolean,
        timeZone: String,
        rrule: String?,
        completed: Boolean,
        status: Boolean,
        priority: AndroidTask.Priority,
        title: String?,
        attendees: Int,
        location: String?,
        notes: String?,
        calendar: String,
        statusDetailed: AndroidTask.StatusDetailed?,
        confidentiality: AndroidTask.Sensitivity?,
        assignee: String?,
        owner: String?,
        startTime: Long?,
        completionDate: Long?,
        eTag: String?,
        parentId: String? = null
    )

    /**
     * Writes the given values to the task, found by its local id when one is given (a task just
     * uploaded, which then takes the sync id) or else by its sync id; the task is then clean.
     */
    fun update(
        account: Account,
        syncId: String,
        taskListSyncId: String,
        localId: String?,
        dueTime: Optional<Long> = Optional.empty(),
        allDay: Optional<Boolean> = Optional.empty(),
        timeZone: Optional<String> = Optional.empty(),
        rrule: Optional<String?> = Optional.empty(),
        status: Optional<Boolean> = Optional.empty(),
        priority: Optional<AndroidTask.Priority> = Optional.empty(),
        title: Optional<String?> = Optional.empty(),
        notes: Optional<String?> = Optional.empty(),
        assignee: Optional<String?> = Optional.empty(),
        owner: Optional<String?> = Optional.empty(),
        startTime: Optional<Long?> = Optional.empty(),
        completionDate: Optional<Long?> = Optional.empty(),
        eTag: Optional<String?> = Optional.empty()
    )

    fun delete(account: Account, syncId: String, taskListSyncId: String)

    /** Removes the list's synced tasks (with topLevelOnly, those without a parent) whose sync id is not among the ids. */
    fun deleteEverythingExcept(account: Account, syncIds: List<String>, taskListSyncId: String, topLevelOnly: Boolean = false)
}
