package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.ToDoTaskFileAttachment
import com.dorderex.noos.ops.SyncData

/** A To Do task's file attachments, found by the task's id and its list's id. */
interface ToDoTaskAttachmentDb {

    fun doesAttachmentExist(data: SyncData, id: String, taskId: String, listId: String): Boolean

    fun insert(data: SyncData, attachment: ToDoTaskFileAttachment, taskId: String, listId: String)

    fun deleteEverythingExcept(data: SyncData, taskId: String, listId: String, ids: List<String>)
}
