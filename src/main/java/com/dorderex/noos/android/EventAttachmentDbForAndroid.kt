/*
 * Stores the attachments of a Microsoft event as provider rows and answers the sync logic's
 * attachment questions from them. Each method first turns the remote event and calendar ids into
 * the event's local id through localIdCache, then reads or writes rows at the account's sync URI.
 * Reads share query, which asks for PROJECTION and maps each row through RealAndroidAttachment;
 * inserts and updates share values. A row's state comes from two columns: sync_external_id, which
 * is null until the row is uploaded, and sync_deleted_flag.
 */
package com.dorderex.noos.android

import android.content.ContentProviderClient
import android.content.ContentValues
import com.dorderex.noos.android.db.AndroidAttachment
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.RealAndroidAttachment
import com.dorderex.noos.android.db.buildAttachmentMail
import com.dorderex.noos.android.db.buildNotInSelection
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapRows
import com.dorderex.noos.android.db.putAsInt
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.android.microsoft.db.toEventProvider
import com.dorderex.noos.android.microsoft.db.toInsert
import com.dorderex.noos.microsoft.db.EventAttachmentDb
import com.dorderex.noos.microsoft.model.FileAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.ops.SyncData
import com.welmerel.bc2contract.TasksContract.EventAttachments

/**
 * Keeps a Microsoft event's attachments in the tasks provider's event_attachments rows, found by the
 * event's local id (resolved through localIdCache from the event and calendar ids) and the remote id
 * in sync_external_id; a row the app added and that is not uploaded yet has none.
 */
internal class EventAttachmentDbForAndroid(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : EventAttachmentDb {

    private fun uri(data: SyncData) = EventAttachments.CONTENT_URI.forSync(data.account())

    /**
     * The lookup runs on every call. The result becomes a String because it is only used as a
     * selection argument or as the eventId column value.
     */
    private fun eventId(data: SyncData, eventId: String, calId: String) =
        localIdCache.localEventId(data.account(), eventId, calId).toString()

    /**
     * The entries of args must line up with the ? placeholders in selection. The mapper is applied
     * to each row read through RealAndroidAttachment.
     */
    private fun <T> query(data: SyncData, selection: String, args: Array<String>, mapper: (AndroidAttachment) -> T) =
        client.query(uri(data), PROJECTION, selection, args, null).mapRows(::RealAndroidAttachment, mapper)

    /**
     * Returns rows the app added and has not uploaded: they have no remote id yet and are not
     * marked deleted. toInsert turns each one into an upload model.
     */
    override fun getNewAttachments(data: SyncData, eventId: String, calId: String) =
        query(data, "eventId = ? AND sync_external_id IS NULL AND sync_deleted_flag = 0",
            arrayOf(eventId(data, eventId, calId))) { it.toInsert() }

    /**
     * Returns rows that exist on the server (remote id set) but are marked deleted locally; only
     * their remote ids come back.
     */
    override fun getDeletedAttachments(data: SyncData, eventId: String, calId: String) =
        query(data, "eventId = ? AND sync_external_id IS NOT NULL AND sync_deleted_flag != 0",
            arrayOf(eventId(data, eventId, calId))) { it.syncId }

    /**
     * Matches by remote id within the event, whatever the deleted flag, and reads the matching
     * rows only to test for at least one.
     */
    override fun doesAttachmentExist(data: SyncData, id: String, eventId: String, calId: String) =
        query(data, "eventId = ? AND sync_external_id = ?", arrayOf(eventId(data, eventId, calId), id)) { it }.isNotEmpty()

    override fun insert(data: SyncData, attachment: ReferenceAttachment, eventId: String, calId: String) {
        // The mail column comes from buildAttachmentMail for the account, and path is empty.
        // values also writes sync_changed_flag as 0.
        client.insert(uri(data), values(eventId(data, eventId, calId), attachment).apply {
            put("mail", buildAttachmentMail(data.account()))
            put("path", "")
        })
    }

    /**
     * A file attachment is stored as a reference attachment that keeps its id, name and content
     * type; the other fields get an empty string, false, the other provider type and null.
     */
    override fun insertFileAttachment(data: SyncData, attachment: FileAttachment, eventId: String, calId: String) =
        insert(data, ReferenceAttachment(attachment.id, attachment.name, "", false,
            ReferenceAttachment.ProviderType.other, null, attachment.contentType), eventId, calId)

    /** Writes the server's copy of an uploaded attachment to its row; the row is then clean. */
    override fun update(data: SyncData, attachment: ReferenceAttachment, eventId: String, calId: String, localId: Long?) {
        // Finds the row by _id, not by remote id, because a row that is still being uploaded has
        // no sync_external_id yet; values then writes the server's id into it.
        client.update(uri(data), values(eventId(data, eventId, calId), attachment), "_id = ?", arrayOf(localId.toString()))
    }

    override fun delete(data: SyncData, id: String, eventId: String, calId: String) {
        client.delete(uri(data), "eventId = ? AND sync_external_id = ?", arrayOf(eventId(data, eventId, calId), id))
    }

    /** Rows not uploaded yet (no remote id) stay. */
    override fun deleteEverythingExcept(data: SyncData, eventId: String, calId: String,
                                        remainingAttachmentIds: List<String>) {
        // The args hold the local event id followed by each id to keep, so the selection needs one
        // placeholder for each kept id after the eventId one. Rows with a null sync_external_id
        // survive because in SQL a NULL NOT IN (...) test is not true.
        client.delete(uri(data), buildNotInSelection("eventId = ? AND sync_external_id NOT IN (", remainingAttachmentIds.size),
            arrayOf(eventId(data, eventId, calId), *remainingAttachmentIds.toTypedArray()))
    }

    /**
     * Reuses deleteEverythingExcept with nothing to keep, so the args hold only the local event
     * id.
     */
    override fun deleteEverything(data: SyncData, eventId: String, calId: String) =
        deleteEverythingExcept(data, eventId, calId, emptyList())

    /**
     * Shared by insert and update. isFolder is stored as an integer via putAsInt, and the provider
     * type is converted by toEventProvider and stored through its toValue. sync_changed_flag is
     * always written as 0.
     */
    private fun values(eventLocalId: String, attachment: ReferenceAttachment) = ContentValues().apply {
        put("sync_external_id", attachment.id)
        put("eventId", eventLocalId)
        put("name", attachment.name)
        put("sourceUrl", attachment.sourceUrl)
        putAsInt("isFolder", attachment.isFolder)
        put("provider", attachment.providerType.toEventProvider().toValue())
        put("mimeType", attachment.contentType)
        put("thumbnailUrl", attachment.thumbnailUrl)
        put("sync_changed_flag", 0)
    }

    private companion object {
        /** The column order RealAndroidAttachment reads. */
        val PROJECTION = arrayOf("sync_external_id", "_id", "eventId", "name", "mimeType", "isFolder", "provider",
            "sourceUrl", "thumbnailUrl")
    }
}
