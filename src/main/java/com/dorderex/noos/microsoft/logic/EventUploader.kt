/*
 * Pushes locally changed calendar events and their reference attachments to a remote events API,
 * then writes each server response back to the local event and attachment stores. actualSync runs
 * three passes in a fixed order: creations, then updates, then deletions. Each created or updated
 * event then has its attachments synced. Every call reads the calendar id from the sync extras and
 * addresses the user by principal name if one is present, otherwise by the sync user id. A failed
 * response becomes a SyncException that propagates out of actualSync and ends the run.
 */
package com.dorderex.noos.microsoft.logic

import android.util.Log
import com.dorderex.noos.microsoft.api.EventsApi
import com.dorderex.noos.microsoft.db.EventAttachmentDb
import com.dorderex.noos.microsoft.db.EventDb
import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.EventInsert
import com.dorderex.noos.microsoft.model.EventUpdate
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import retrofit2.Response

class EventUploader(
    private val eventDb: EventDb,
    private val attachmentDb: EventAttachmentDb,
    private val eventsApi: EventsApi
) : AbstractSyncOperation() {

    override fun actualSync(data: SyncData) {
        info { "event upload; full: ${data.fullSync}" }

        // getValue throws if the calendar id extra is missing, so that extra is a precondition of
        // every step below.
        val newEvents = eventDb.getNewEvents(data, data.extras.getValue("extras.microsoft.events.calendarId") as String)
        info { "${newEvents.size} new events" }
        // An exception thrown for one event leaves its remaining events and the later passes
        // unprocessed.
        for (insert in newEvents) {
            createEvent(data, insert)
        }

        val dirtyEvents = eventDb.getDirtyEvents(data, data.extras.getValue("extras.microsoft.events.calendarId") as String)
        info { "${dirtyEvents.size} dirty events" }
        for (update in dirtyEvents) {
            updateEvent(data, update)
        }

        val deletedEvents = eventDb.getDeletedEvents(data, data.extras.getValue("extras.microsoft.events.calendarId") as String)
        info { "${deletedEvents.size} deleted events" }
        for (eventId in deletedEvents) {
            deleteEvent(data, eventId)
        }
    }

    // region remote updating

    private fun createEvent(data: SyncData, insert: EventInsert) {
        debug { "insert $insert" }

        // Exceptions of a recurring series are not created directly; they are matched to an
        // existing occurrence of the series, which is then updated or deleted.
        if (insert.type == Event.Type.exception) {
            createException(data, insert)
            return
        }

        val response = eventsApi.create(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            data.extras.getValue("extras.microsoft.events.calendarId") as String,
            insert
        ).execute()

        val body = response.body()
        // handleCreationError returns Nothing, so past this check body is known to be non-null.
        if (!response.isSuccessful || body == null) {
            handleCreationError(response)
        }

        debug { "create response $body" }
        // Stores the server's version of the event against the local row identified by
        // insert.localId.
        eventDb.update(data, body, data.extras.getValue("extras.microsoft.events.calendarId") as String, insert.localId)

        // Attachments are uploaded under the server-assigned id, which exists only after creation.
        uploadAttachments(data, body.id)
    }

    private fun createException(data: SyncData, insert: EventInsert) {
        val seriesMasterId = insert.seriesMasterId
        val originalStart = insert.originalStart
        // Without a series master or an original start there is no occurrence to match, so the
        // exception is skipped silently.
        if (seriesMasterId == null || originalStart == null) return
        // originalStart is passed as both bounds of the queried range.
        val response = eventsApi.listOccurrences(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            data.extras.getValue("extras.microsoft.events.calendarId") as String,
            seriesMasterId,
            originalStart,
            originalStart
        ).execute()

        val body = response.body()
        // A 400 is tolerated: body may then be null, remoteId stays null and nothing is sent.
        if ((!response.isSuccessful || body == null) && response.code() != 400) {
            when (val code = response.code()) {
                401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
                else -> throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
            }
        }

        // with several occurrences, the last one starting at the original start wins
        val remoteId = body?.value?.let {
            // Example: with occurrences starting at 09:00, 10:00 and again 10:00, and an
            // originalStart of 10:00, the fold returns the third id; if none match, it returns
            // null.
            if (it.size > 1) {
                it.fold<Event, String?>(null) { acc, r ->
                    if (r.start?.dateTime?.startsWith(originalStart) == true) {
                        r.id
                    } else {
                        acc
                    }
                }
            } else if (it.size == 1) {
                // A single occurrence is taken without checking its start.
                it[0].id
            } else {
                null
            }
        }

        if (remoteId != null) {
            // A cancelled exception removes the remote occurrence; otherwise the exception's
            // fields are sent to it as an update carrying remoteId.
            if (insert.isCancelled) {
                deleteEvent(data, remoteId)
            } else {
                updateEvent(data, insert.toUpdate(remoteId))
            }
        }
    }

    private fun updateEvent(data: SyncData, event: EventUpdate) {
        debug { "update $event" }

        // A cancelled exception is handled by deleting its occurrence rather than by updating it.
        if (event.type == Event.Type.exception && event.isCancelled) {
            deleteEvent(data, event.id)
            return
        }

        val response = eventsApi.update(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            data.extras.getValue("extras.microsoft.events.calendarId") as String,
            event.id,
            event
        ).execute()

        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // A 404 means the event is gone remotely, so the local copy is dropped and no error is
            // raised; handleUpdateError therefore never receives a 404.
            if (response.code() == 404) {
                debug { "event not found... deleting it locally" }
                eventDb.delete(data, event.id, data.extras.getValue("extras.microsoft.events.calendarId") as String)
                return
            }
            handleUpdateError(response)
        }

        debug { "update response $body" }
        eventDb.update(data, body, data.extras.getValue("extras.microsoft.events.calendarId") as String, event.localId)

        uploadAttachments(data, event.id)
    }

    private fun deleteEvent(data: SyncData, id: String) {
        debug { "deleting $id" }
        val response = eventsApi.delete(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            data.extras.getValue("extras.microsoft.events.calendarId") as String,
            id
        ).execute()

        // A 404 counts as success because the event is already gone; the local row is deleted in
        // either case.
        if (!response.isSuccessful && response.code() != 404) {
            handleDeletionError(response)
        }
        eventDb.delete(data, id, data.extras.getValue("extras.microsoft.events.calendarId") as String)
    }

    // endregion

    // region attachment creating

    private fun uploadAttachments(data: SyncData, eventId: String) {
        // New attachments are created before deleted ones are removed; both lists are scoped to
        // this event and calendar.
        val newInserts = attachmentDb.getNewAttachments(
            data,
            eventId,
            data.extras.getValue("extras.microsoft.events.calendarId") as String
        )
        info { "${newInserts.size} new attachments" }
        for (insert in newInserts) {
            createAttachment(data, eventId, insert)
        }

        val deletedAttachments = attachmentDb.getDeletedAttachments(
            data,
            eventId,
            data.extras.getValue("extras.microsoft.events.calendarId") as String
        )
        info { "${deletedAttachments.size} deleted attachments" }
        for (attachmentId in deletedAttachments) {
            deleteAttachment(data, eventId, attachmentId)
        }
    }

    private fun createAttachment(data: SyncData, eventId: String, insert: ReferenceAttachmentInsert) {
        debug { "insert $insert with $insert" }

        // Unlike the event calls, the attachment call takes no calendar id; the calendar id only
        // scopes the local update below.
        val response = eventsApi.createAttachment(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            eventId,
            insert
        ).execute()

        val body = response.body()
        if (!response.isSuccessful || body == null) {
            handleAttachmentCreationError(response)
        }

        debug { "create response $body" }
        attachmentDb.update(data, body, eventId, data.extras.getValue("extras.microsoft.events.calendarId") as String, insert.localId)
    }

    private fun deleteAttachment(data: SyncData, eventId: String, id: String) {
        debug { "deleting $id" }
        val response = eventsApi.deleteAttachment(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            eventId,
            id
        ).execute()

        // As with events, a 404 means the attachment is already gone, and it is still removed
        // locally.
        if (!response.isSuccessful && response.code() != 404) {
            handleAttachmentDeletionError(response)
        }
        attachmentDb.delete(data, id, eventId, data.extras.getValue("extras.microsoft.events.calendarId") as String)
    }

    // endregion

    // region client error handling

    private fun handleAttachmentCreationError(response: Response<*>): Nothing {
        // The first SyncException argument is true only for 401; every other code is raised with
        // false.
        when (val code = response.code()) {
            401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
            else -> throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    private fun handleAttachmentDeletionError(response: Response<*>): Nothing {
        when (val code = response.code()) {
            // deleteAttachment filters out 404 before calling, so this branch is not reached from
            // there.
            404 -> throw AssertionError("should already be handled")
            401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
            else -> throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    private fun handleCreationError(response: Response<*>): Nothing {
        when (val code = response.code()) {
            401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
            else -> throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    private fun handleDeletionError(response: Response<*>): Nothing {
        when (val code = response.code()) {
            404 -> throw AssertionError("should already be handled")
            401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
            else -> throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    private fun handleUpdateError(response: Response<*>): Nothing {
        when (val code = response.code()) {
            404 -> throw AssertionError("should already be handled")
            401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
            else -> throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    // endregion

    // region logging

    private inline fun debug(message: () -> String) {
        // Because the function is inline, the message lambda is evaluated only when the level is
        // loggable, so the string is not built otherwise.
        if (TREE.isLoggable(Log.DEBUG, null)) {
            TREE.rawLog(Log.DEBUG, null, null, message())
        }
    }

    private inline fun info(message: () -> String) {
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, message())
        }
    }

    // endregion
}
