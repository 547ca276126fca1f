/*
 * Defines the storage operations a sync needs for a task's attachments. Every call is scoped by
 * SyncData, a task id and a folder id. Some reads list pending local additions and deletions.
 * Others write server state back by inserting, updating, or pruning all ids not in a given list.
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.ops.SyncData

interface TaskAttachmentDb {
    fun getNewAttachments(data: SyncData, taskId: String, folderId: String): List<ReferenceAttachmentInsert>
    fun getDeletedAttachments(data: SyncData, taskId: String, folderId: String): List<String>

    fun doesAttachmentExist(data: SyncData, id: String, taskId: String, folderId: String): Boolean

    fun insert(data: SyncData, attachment: ReferenceAttachment, taskId: String, folderId: String)
    fun update(data: SyncData, attachment: ReferenceAttachment, taskId: String, folderId: String)
    /**
     * Used by TaskDownloader after each attachment listing, with the remote attachment ids to
     * keep.
     */
    fun deleteEverythingExcept(data: SyncData, taskId: String, folderId: String, ids: List<String>)
    fun delete(data: SyncData, id: String, taskId: String, folderId: String)
}
