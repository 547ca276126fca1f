/*
 * Every method takes the SyncData together with both ids, so each call works within one event of
 * one calendar. Reads give either ReferenceAttachmentInsert bodies or plain id strings, while
 * writes take the Graph attachment models or an attachment id.
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.FileAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.ops.SyncData

/** An event's attachments, found by the event's id and its calendar's id. */
interface EventAttachmentDb {

    fun getNewAttachments(data: SyncData, eventId: String, calId: String): List<ReferenceAttachmentInsert>

    fun getDeletedAttachments(data: SyncData, eventId: String, calId: String): List<String>

    fun doesAttachmentExist(data: SyncData, id: String, eventId: String, calId: String): Boolean

    fun insert(data: SyncData, attachment: ReferenceAttachment, eventId: String, calId: String)

    /**
     * File attachments have only this insert; update is declared for a ReferenceAttachment alone.
     */
    fun insertFileAttachment(data: SyncData, attachment: FileAttachment, eventId: String, calId: String)

    fun update(data: SyncData, attachment: ReferenceAttachment, eventId: String, calId: String, localId: Long?)

    fun delete(data: SyncData, id: String, eventId: String, calId: String)

    fun deleteEverythingExcept(data: SyncData, eventId: String, calId: String, remainingAttachmentIds: List<String>)

    fun deleteEverything(data: SyncData, eventId: String, calId: String)
}
