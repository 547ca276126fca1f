/*
 * Declares the local task list store that sync uses. Each call takes the current SyncData. It
 * lists lists to push, looks up change keys and writes or prunes lists.
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.ToDoTaskList
import com.dorderex.noos.ops.SyncData

interface ToDoTaskListDb {

    fun getNewToDoTaskLists(data: SyncData): List<ToDoTaskList>

    fun getDirtyToDoTaskLists(data: SyncData): List<ToDoTaskList>

    fun getDeletedToDoTaskLists(data: SyncData): List<ToDoTaskList>

    fun getToDoTaskListChangeKey(data: SyncData, id: String): String?

    fun getSyncableToDoTaskLists(data: SyncData): List<ToDoTaskList>

    fun insert(data: SyncData, toDoTaskList: ToDoTaskList)

    /**
     * localId is a String with a null default.
     */
    fun update(data: SyncData, toDoTaskList: ToDoTaskList, localId: String? = null)

    fun delete(data: SyncData, id: String)

    /**
     * The list holds the ids to keep.
     */
    fun deleteEverythingExcept(data: SyncData, ids: List<String>)
}
