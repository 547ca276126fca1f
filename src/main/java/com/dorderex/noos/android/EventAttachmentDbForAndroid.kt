package com.dorderex.noos.android

import android.content.ContentProviderClient
import android.content.ContentValues
import android.provider.CalendarContract.ExtendedProperties
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.EventAttachmentDb
import com.dorderex.noos.microsoft.model.FileAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.ops.SyncData
import org.json.JSONObject

/**
 * Keeps a Microsoft event's attachments as the event's extended properties named
 * `noos_attachment:<remote id>` (a local one not yet uploaded has no id), the value a JSON object
 * with name, sourceUrl, isFolder, providerType, thumbnailUrl and contentType.
 */
internal class EventAttachmentDbForAndroid(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : EventAttachmentDb {

    private fun eventId(data: SyncData, eventId: String, calId: String) =
        localIdCache.localEventId(data.account(), eventId, calId).toString()

    /** The attachments of the event as (row id, remote id, value) triples. */
    private fun rows(data: SyncData, eventId: String, calId: String): List<Triple<Long, String, JSONObject>> =
        client.query(ExtendedProperties.CONTENT_URI.forSync(data.account()),
            arrayOf(ExtendedProperties._ID, ExtendedProperties.NAME, ExtendedProperties.VALUE),
            "${ExtendedProperties.EVENT_ID} = ? AND ${ExtendedProperties.NAME} LIKE ?",
            arrayOf(eventId(data, eventId, calId), "$PREFIX%"), null)?.use { c ->
            List(c.count) {
                c.moveToPosition(it)
                Triple(c.getLong(0), c.getString(1).removePrefix(PREFIX), JSONObject(c.getString(2)))
            }
        } ?: emptyList()

    override fun getNewAttachments(data: SyncData, eventId: String, calId: String) =
        rows(data, eventId, calId).filter { it.second.isEmpty() }.map { (rowId, _, v) ->
            ReferenceAttachmentInsert(rowId, v.getString("name"), v.getString("sourceUrl"),
                v.getBoolean("isFolder"), ReferenceAttachment.ProviderType.valueOf(v.getString("providerType")),
                v.optString("thumbnailUrl", null), v.optString("contentType", null))
        }

    /** A local removal deletes the row and leaves no mark, so none wait for upload. */
    override fun getDeletedAttachments(data: SyncData, eventId: String, calId: String) = emptyList<String>()

    override fun doesAttachmentExist(data: SyncData, id: String, eventId: String, calId: String) =
        rows(data, eventId, calId).any { it.second == id }

    override fun insert(data: SyncData, attachment: ReferenceAttachment, eventId: String, calId: String) {
        client.insert(ExtendedProperties.CONTENT_URI.forSync(data.account()), values(eventId(data, eventId, calId),
            attachment.id, attachment.name, attachment.sourceUrl, attachment.isFolder,
            attachment.providerType, attachment.thumbnailUrl, attachment.contentType))
    }

    override fun insertFileAttachment(data: SyncData, attachment: FileAttachment, eventId: String, calId: String) {
        client.insert(ExtendedProperties.CONTENT_URI.forSync(data.account()), values(eventId(data, eventId, calId),
            attachment.id, attachment.name, "", false, ReferenceAttachment.ProviderType.other, null,
            attachment.contentType))
    }

    override fun update(data: SyncData, attachment: ReferenceAttachment, eventId: String, calId: String, localId: Long?) {
        val values = values(eventId(data, eventId, calId), attachment.id, attachment.name, attachment.sourceUrl,
            attachment.isFolder, attachment.providerType, attachment.thumbnailUrl, attachment.contentType)
        client.update(ExtendedProperties.CONTENT_URI.forSync(data.account()), values,
            "${ExtendedProperties._ID} = ?", arrayOf(localId.toString()))
    }

    override fun delete(data: SyncData, id: String, eventId: String, calId: String) {
        client.delete(ExtendedProperties.CONTENT_URI.forSync(data.account()),
            "${ExtendedProperties.EVENT_ID} = ? AND ${ExtendedProperties.NAME} = ?",
            arrayOf(eventId(data, eventId, calId), PREFIX + id))
    }

    override fun deleteEverythingExcept(data: SyncData, eventId: String, attachmentIdGroup: String,
                                        remainingAttachmentIdGroup: List<String>) {
        rows(data, eventId, attachmentIdGroup)
            .filter { it.second.isNotEmpty() && it.second !in remainingAttachmentIdGroup }
            .forEach { delete(data, it.second, eventId, attachmentIdGroup) }
    }

    override fun deleteEverything(data: SyncData, eventId: String, attachmentIdGroup: String) =
        deleteEverythingExcept(data, eventId, attachmentIdGroup, emptyList())

    private fun values(eventLocalId: String, id: String, name: String, sourceUrl: String, isFolder: Boolean,
                       provider: ReferenceAttachment.ProviderType, thumbnailUrl: String?, contentType: String?) =
        ContentValues().apply {
            put(ExtendedProperties.EVENT_ID, eventLocalId)
            put(ExtendedProperties.NAME, PREFIX + id)
            put(ExtendedProperties.VALUE, JSONObject().put("name", name).put("sourceUrl", sourceUrl)
                .put("isFolder", isFolder).put("providerType", provider.name)
                .put("thumbnailUrl", thumbnailUrl).put("contentType", contentType).toString())
        }

    private companion object {
        const val PREFIX = "noos_attachment:"
    }
}
