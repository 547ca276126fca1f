/*
 * Declares the local store used to sync tasks inside one task list. Every call takes the current
 * SyncData and a list id. Tasks and their checklist items both get calls that list new, dirty and
 * deleted rows to push, plus calls that write received rows. Checklist items also carry a nullable
 * parent id, and two lookups translate between local ids and sync ids.
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.ToDoCheckListItemInsert
import com.dorderex.noos.microsoft.model.ToDoCheckListItemUpdate
import com.dorderex.noos.microsoft.model.ToDoTask
import com.dorderex.noos.microsoft.model.ToDoTaskCheckListItem
import com.dorderex.noos.microsoft.model.ToDoTaskInsert
import com.dorderex.noos.microsoft.model.ToDoTaskUpdate
import com.dorderex.noos.ops.SyncData

interface ToDoTaskDb {

    fun getNewTasks(data: SyncData, toDoTaskListId: String): List<ToDoTaskInsert>

    fun getDirtyTasks(data: SyncData, toDoTaskListId: String): List<ToDoTaskUpdate>

    fun getDeletedTasks(data: SyncData, toDoTaskListId: String): List<String>

    /**
     * The result is nullable, so callers must handle a missing key.
     */
    fun getToDoTaskChangeKey(data: SyncData, id: String, toDoTaskListId: String):
        String?

    fun insertCheckListItem(
        data: SyncData,
        task: ToDoTask,
        checkListItem: ToDoTaskCheckListItem,
        toDoTaskListId: String,
        parentId: String?
    )

    /**
     * Unlike insertCheckListItem, this takes a changedKey and a String localId instead of the
     * whole task.
     */
    fun updateCheckListItem(
        data: SyncData,
        changedKey: String,
        checkListItem: ToDoTaskCheckListItem,
        toDoTaskListId: String,
        localId: String,
        parentId: String?
    )

    /**
     * The result is nullable, so a local id without a sync id gives null.
     */
    fun getSyncIdFromLocalId(
        data: SyncData,
        localId: String,
        toDoTaskListId: String
    ): String?

    fun getLocalId(data: SyncData, syncId: String, toDoTaskListId: String): String?

    fun getParentSyncId(data: SyncData, checkListItemId: String, toDoTaskListId: String): String?

    fun getDeletedCheckListItems(
        data: SyncData,
        toDoTaskListId: String
    ): List<String>

    /**
     * Unlike getDeletedCheckListItems, which returns ids, this returns full update records.
     */
    fun getDirtyCheckListItems(data: SyncData, toDoTaskListId: String): List<ToDoCheckListItemUpdate>

    /**
     * This overload has no parentId.
     */
    fun getNewCheckListItems(data: SyncData, toDoTaskListId: String):
        List<ToDoCheckListItemInsert>

    /**
     * This overload differs only by a nullable parentId, so a call with two arguments resolves to
     * the overload above.
     */
    fun getNewCheckListItems(
        data: SyncData,
        toDoTaskListId: String,
        parentId: String?
    ): List<ToDoCheckListItemInsert>

    fun insert(data: SyncData, task: ToDoTask, toDoTaskListId: String)

    /**
     * Task localIds are Strings here, not Longs as in the calendar and category stores, and
     * default to null.
     */
    fun update(data: SyncData, task: ToDoTask, toDoTaskListId: String, localId: String? = null)

    fun delete(data: SyncData, id: String, toDoTaskListId: String)
}
