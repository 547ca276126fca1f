/*
 * Adapts the local attachment store to the TaskAttachmentDb interface used during sync. Each
 * method resolves the account from the SyncData and scopes the call to one task in one folder. The
 * read methods hand back local changes to push: dirty attachments as insert models and the ids of
 * deleted ones. The write methods store attachments received from the remote side and convert
 * their provider type on the way in.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidAttachmentDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.TaskAttachmentDb
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.ops.SyncData

class TaskAttachmentDbForAndroid(private val attachmentDb: AndroidAttachmentDb) : TaskAttachmentDb {

    override fun doesAttachmentExist(
            data: SyncData,
            id: String,
            taskId: String,
            folderId: String
    ): Boolean {
        // Existence is judged only by whether the store's lookup, mapped to its syncId, returns a
        // non-null value.
        return attachmentDb.getAttachment(data.account(), id, taskId, folderId) { it.syncId } != null
    }

    override fun getNewAttachments(
            data: SyncData,
            taskId: String,
            folderId: String
    ): List<ReferenceAttachmentInsert> {
        // The mapper calls toInsert, which throws for LOCAL attachments.
        return attachmentDb.getDirtyAttachments(data.account(), taskId, folderId) { it.toInsert() }
    }

    override fun getDeletedAttachments(
            data: SyncData,
            taskId: String,
            folderId: String
    ): List<String> {
        return attachmentDb.getDeletedAttachments(data.account(), taskId, folderId)
    }

    override fun insert(
            data: SyncData,
            attachment: ReferenceAttachment,
            taskId: String,
            folderId: String
    ) {
        // The remote id becomes the stored id. The store takes contentType before thumbnailUrl,
        // while ReferenceAttachmentInsert takes the thumbnail before the mime type, so check the
        // order when changing either.
        attachmentDb.insert(
                data.account(),
                attachment.id,
                taskId,
                folderId,
                attachment.name,
                attachment.sourceUrl,
                attachment.isFolder,
                attachment.providerType.toTaskProvider(),
                attachment.contentType,
                attachment.thumbnailUrl
        )
    }

    override fun update(
            data: SyncData,
            attachment: ReferenceAttachment,
            taskId: String,
            folderId: String
    ) {
        // Passes the same fields in the same order as insert, so a change to one usually needs the
        // same change in the other.
        attachmentDb.update(
                data.account(),
                attachment.id,
                taskId,
                folderId,
                attachment.name,
                attachment.sourceUrl,
                attachment.isFolder,
                attachment.providerType.toTaskProvider(),
                attachment.contentType,
                attachment.thumbnailUrl
        )
    }

    override fun delete(data: SyncData, id: String, taskId: String, folderId: String) {
        attachmentDb.delete(data.account(), id, taskId, folderId)
    }

    override fun deleteEverythingExcept(
            data: SyncData,
            taskId: String,
            folderId: String,
            ids: List<String>
    ) {
        // The ids list goes second in the store's signature, ahead of taskId and folderId,
        // although the interface method takes it last.
        attachmentDb.deleteEverythingExcept(data.account(), ids, taskId, folderId)
    }
}
