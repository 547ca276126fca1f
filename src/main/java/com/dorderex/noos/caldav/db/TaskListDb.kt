package com.dorderex.noos.caldav.db

import com.dorderex.noos.caldav.model.TaskList
import com.dorderex.noos.ops.SyncData

/**
 * The account's CalDAV task lists on the device, named by their collection hrefs (list ids).
 */
interface TaskListDb {

    /** The ids of the lists a task sync runs for. */
    fun getSyncableTaskLists(data: SyncData): List<String>

    /** The cTag stored with the list, or null when the list is not on the device. */
    fun getTaskListCTag(data: SyncData, listId: String): String?

    /** Adds the server's list; [caldavId] is the account's CalDAV user, [isPrimary] its default list. */
    fun insert(data: SyncData, taskList: TaskList, listId: String, caldavId: String, cTag: String, isPrimary: Boolean)

    /** Takes the server's name and cTag, and its colour when [canSetColor]. */
    fun update(data: SyncData, taskList: TaskList, listId: String, cTag: String, canSetColor: Boolean)

    /** Removes the account's lists whose id is not among the ids. */
    fun deleteEverythingExcept(data: SyncData, listIds: List<String>)
}
