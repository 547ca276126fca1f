package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidAttachment
import com.dorderex.noos.android.db.tasks.AndroidAttachmentDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.ToDoTaskAttachmentDb
import com.dorderex.noos.microsoft.model.ToDoTaskFileAttachment
import com.dorderex.noos.ops.SyncData

/**
 * A To Do task's file attachments as the task's attachment rows. A file's content, when the server
 * sends it, is kept as a data URI in the source URL.
 */
class ToDoTaskAttachmentDbForAndroid(private val attachmentDb: AndroidAttachmentDb) : ToDoTaskAttachmentDb {

    override fun doesAttachmentExist(data: SyncData, id: String, taskId: String, listId: String): Boolean =
        attachmentDb.getAttachment(data.account(), id, taskId, listId) { it.syncId } != null

    override fun insert(data: SyncData, attachment: ToDoTaskFileAttachment, taskId: String, listId: String) {
        attachmentDb.insert(
            data.account(), attachment.id, taskId, listId, attachment.name,
            attachment.contentBytes?.let { "data:${attachment.contentType ?: "application/octet-stream"};base64,$it" }.orEmpty(),
            false, AndroidAttachment.AttachmentProvider.OTHER, attachment.contentType, null
        )
    }

    override fun deleteEverythingExcept(data: SyncData, taskId: String, listId: String, ids: List<String>) {
        attachmentDb.deleteEverythingExcept(data.account(), ids, taskId, listId)
    }
}
