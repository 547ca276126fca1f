/*
 * Reads and writes the synced account's task lists in the tasks provider for the CalDAV task-list
 * logic, passing every call on to AndroidTaskListDb. A list is looked up by listId, and the cTag
 * given to insert or update is what getTaskListCTag returns on the next run. Colours come from the
 * CalDAV colour string through toColor. A null colour, or one not starting with # or shorter than
 * seven characters, gets DEFAULT_COLOR on insert and leaves the stored colour alone on update.
 */
package com.dorderex.noos.android.caldav.db

import android.graphics.Color
import android.provider.CalendarContract
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.tasks.AndroidTaskListDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.caldav.db.TaskListDb
import com.dorderex.noos.caldav.model.TaskList
import com.dorderex.noos.ops.SyncData
import java.util.TimeZone

/**
 * [TaskListDb] over the tasks provider's lists of the synced account: a list's id (its collection
 * href) is its sync id, its cTag is kept as the list's etag.
 */
class TaskListDbForAndroid(private val androidDb: AndroidTaskListDb) : TaskListDb {

    /**
     * Lists with a null sync id are left out of the result.
     */
    override fun getSyncableTaskLists(data: SyncData): List<String> =
        androidDb.getTaskLists(data.account()) { it.syncId }.filterNotNull()

    override fun getTaskListCTag(data: SyncData, listId: String): String? =
        androidDb.getTaskList(data.account(), listId) { it.etag }

    /**
     * New lists are stored with owner access and the device's default time zone; a null name is
     * stored as an empty string.
     */
    override fun insert(data: SyncData, taskList: TaskList, listId: String, caldavId: String, cTag: String, isPrimary: Boolean) {
        androidDb.insert(
            data.account(), listId, taskList.name.orEmpty(), taskList.color.toColor() ?: DEFAULT_COLOR, isPrimary,
            CalendarContract.Calendars.CAL_ACCESS_OWNER, TimeZone.getDefault().id, cTag
        )
    }

    override fun update(data: SyncData, taskList: TaskList, listId: String, cTag: String, canSetColor: Boolean) {
        // A list with no local row is not created here; the update is skipped without any error.
        val localId = androidDb.getTaskList(data.account(), listId) { it.localId } ?: return
        val color = taskList.color.toColor()
        // Name and cTag are always written. The colour is written only when canSetColor is true
        // and toColor yields a value; for example, "#11223344" is stored as the colour of
        // "#112233".
        androidDb.update(
            data.account(), listId, localId,
            name = Optional.some(taskList.name.orEmpty()),
            etag = Optional.some(cTag),
            color = if (canSetColor && color != null) Optional.some(color) else Optional.empty()
        )
    }

    override fun deleteEverythingExcept(data: SyncData, listIds: List<String>) =
        androidDb.deleteEverythingExcept(data.account(), listIds)

    /** "#RRGGBB" or CalDAV's "#RRGGBBAA" as an opaque colour; null when there is none. */
    private fun String?.toColor(): Int? =
        if (this != null && length >= 7 && startsWith("#")) Color.parseColor(substring(0, 7)) else null

    private companion object {
        val DEFAULT_COLOR = Color.parseColor("#2196F3")
    }
}
