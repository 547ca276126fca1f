/*
 * Pulls the events of one calendar page by page from EventsApi and mirrors them into EventDb and
 * EventAttachmentDb, keeping a delta token in SyncStateDb between runs. actualSync loads the
 * stored state, download follows skip tokens until no next link remains, and downloadEventPage
 * applies each page. Plain events and exceptions go through handleEvent, while occurrences are
 * grouped per series master and written with setInstances after the page loop. Events that are not
 * removed then have their reference and file attachments listed, inserted when new, and pruned
 * locally. Every unsuccessful or empty API response ends the sync by throwing SyncException, and
 * the principal name falls back to data.userId.
 */
package com.dorderex.noos.microsoft.logic

import android.os.RemoteException
import android.util.Log
import com.dorderex.noos.microsoft.api.EventsApi
import com.dorderex.noos.microsoft.api.EventsResponse
import com.dorderex.noos.microsoft.db.EventAttachmentDb
import com.dorderex.noos.microsoft.db.EventDb
import com.dorderex.noos.microsoft.db.SyncState
import com.dorderex.noos.microsoft.db.SyncStateDb
import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.FileAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import java.io.IOException
import okhttp3.HttpUrl
import retrofit2.Response

/**
 * Holds no state of its own beyond the injected stores and API; all per-page grouping lives in
 * local maps of downloadEventPage.
 */
class EventDownloader(
    private val stateDb: SyncStateDb,
    private val eventDb: EventDb,
    private val attachmentDb: EventAttachmentDb,
    private val eventsApi: EventsApi
) : AbstractSyncOperation() {

    /**
     * Returns the delta token from the last page's deltaLink. nextDeltaToken is overwritten on
     * every page, so a token from an earlier page is lost if the last page lacks one, and null is
     * returned. Full syncs never send the stored delta token and ask downloadEventPage to ignore
     * change keys.
     */
    @Throws(RemoteException::class)
    private fun download(data: SyncData, deltaToken: String?): String? {
        if (data.fullSync) {
            val tree = TREE
            if (tree.isLoggable(Log.INFO, null)) {
                tree.rawLog(Log.INFO, null, null, "full event download")
            }
        } else {
            val tree = TREE
            if (tree.isLoggable(Log.INFO, null)) {
                tree.rawLog(Log.INFO, null, null, "regular event download")
            }
        }
        var nextSkipToken: String? = null
        var nextDeltaToken: String?

        do {
            val response = if (data.fullSync) {
                downloadEventPage(data, nextSkipToken, null, true)
            } else {
                downloadEventPage(data, nextSkipToken, deltaToken, false)
            }

            // A missing nextLink, a link that HttpUrl.parse rejects (it returns null), or one
            // without a $skiptoken parameter all yield null and end the loop after this page.
            nextSkipToken = response.nextLink
                ?.let { HttpUrl.parse(it) }
                ?.queryParameter("\$skiptoken")
            nextDeltaToken = response.deltaLink
                ?.let { HttpUrl.parse(it) }
                ?.queryParameter("\$deltatoken")
        } while (nextSkipToken != null)

        return nextDeltaToken
    }

    /**
     * Makes two list calls per event, reference attachments first and then file attachments, and
     * collects the ids of both so that deleteEverythingExcept keeps exactly those rows for this
     * event and calendar. Ids of inline file attachments stay in that list even though
     * handleFileAttachment never inserts them.
     */
    @Throws(RemoteException::class)
    private fun downloadAttachments(data: SyncData, event: Event) {
        val tree = TREE
        if (tree.isLoggable(Log.INFO, null)) {
            tree.rawLog(Log.INFO, null, null, "event-attachment-download: ${event.id}")
        }

        // Download ReferenceAttachments (cloud links)
        val referenceResponse = eventsApi.listAttachments(
            principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            eventId = event.id
        ).execute()
        val referenceBody = referenceResponse.body()
        // handleAttachmentError returns Nothing, so after this check referenceBody is smart-cast
        // to non-null; the same pattern guards every response body below.
        if (!referenceResponse.isSuccessful || referenceBody == null) {
            handleAttachmentError(referenceResponse)
        }
        val referenceTree = TREE
        if (referenceTree.isLoggable(Log.INFO, null)) {
            referenceTree.rawLog(Log.INFO, null, null, "received ${referenceBody.value.size} reference attachments")
        }

        referenceBody.value.forEach {
            handleAttachment(data, event, it)
        }

        // Copied into a mutable list so the file attachment ids can be appended to it later.
        val allAttachmentIds = referenceBody.value.map { it.id }.toMutableList()

        // Download FileAttachments (small embedded files)
        val fileResponse = eventsApi.listFileAttachments(
            principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
            eventId = event.id
        ).execute()

        val fileBody = fileResponse.body()
        if (!fileResponse.isSuccessful || fileBody == null) {
            handleFileAttachmentError(fileResponse)
        }
        val fileTree = TREE
        if (fileTree.isLoggable(Log.INFO, null)) {
            fileTree.rawLog(Log.INFO, null, null, "received ${fileBody.value.size} file attachments")
        }

        fileBody.value.forEach {
            handleFileAttachment(data, event, it)
        }

        // If either list call fails, its exception is thrown before this point, so local
        // attachments are only pruned once both lists have arrived.
        allAttachmentIds.addAll(fileBody.value.map { it.id })

        // Clean up attachments that no longer exist
        attachmentDb.deleteEverythingExcept(
            data = data,
            eventId = event.id,
            calId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
            remainingAttachmentIds = allAttachmentIds
        )
    }

    /**
     * Fetches one page and applies it to the local store before returning the raw response, so
     * download can read its paging links. The three grouping maps live only for this call, so a
     * series master, its exceptions and its occurrences are only joined when they arrive on the
     * same page.
     */
    @Throws(RemoteException::class)
    private fun downloadEventPage(
        data: SyncData,
        skipToken: String?,
        deltaToken: String?,
        ignoreChangeKeys: Boolean
    ): EventsResponse {
        val tree = TREE
        if (tree.isLoggable(Log.INFO, null)) {
            tree.rawLog(
                Log.INFO, null, null,
                "event-download: skip<$skipToken>, delta<$deltaToken>, ignoreChangeKeys<$ignoreChangeKeys>"
            )
        }

        val occurrencesByMaster = mutableMapOf<String, MutableSet<Event>>()
        val exceptionsByMaster = mutableMapOf<String, MutableList<Event>>()
        val mastersById = mutableMapOf<String, Event>()

        // No delta token is sent while paging with a skip token
        val actualDeltaToken = if (skipToken == null) deltaToken else null

        // currentMonthSync is checked first, so a sync flagged both current-month and full still
        // uses the month window and the delta token. Full syncs send no delta token; the other two
        // requests share the fixed window that setInstances also receives below.
        val response = if (data.currentMonthSync) {
            eventsApi.list(
                principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
                calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                startDateTime = data.currentMonthSyncStart,
                endDateTime = data.currentMonthSyncEnd,
                deltaToken = actualDeltaToken,
                skipToken = skipToken
            ).execute()
        } else if (data.fullSync) {
            eventsApi.list(
                principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
                calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                startDateTime = "2025-07-01T00:00:00.0000000",
                endDateTime = "2027-12-31T23:59:59.9999999",
                deltaToken = null,
                skipToken = skipToken
            ).execute()
        } else {
            eventsApi.list(
                principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
                calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                startDateTime = "2025-07-01T00:00:00.0000000",
                endDateTime = "2027-12-31T23:59:59.9999999",
                deltaToken = actualDeltaToken,
                skipToken = skipToken
            ).execute()
        }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            handleError(response)
        }
        val receivedTree = TREE
        if (receivedTree.isLoggable(Log.INFO, null)) {
            receivedTree.rawLog(Log.INFO, null, null, "received ${body.value.size} events")
        }

        for (event in body.value) {
            // series masters and exceptions are handled directly, occurrences are collected per series
            val allDay = when (event.type) {
                // Masters are remembered for the instance step and are still stored through
                // handleEvent, with a null all-day flag.
                Event.Type.seriesMaster -> {
                    mastersById[event.id] = event
                    null
                }
                Event.Type.exception -> {
                    // fetch originalStart separately when the response doesn't contain it
                    if (event.originalStart == null) {
                        // This costs one extra request per such exception, and a failure aborts
                        // the whole page through handleEventExceptionError.
                        val exceptionResponse = eventsApi.getEventException(
                            principalName = data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
                            calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                            eventId = event.id
                        ).execute()
                        val exceptionBody = exceptionResponse.body()
                        if (!exceptionResponse.isSuccessful || exceptionBody == null) {
                            handleEventExceptionError(exceptionResponse)
                        }
                        event.originalStart = exceptionBody.originalStart
                    }
                    // This resolves to the private extension at the end of the class, since the
                    // map's own put would need a list value; the exception is appended to its
                    // master's list.
                    exceptionsByMaster.put(
                        event.seriesMasterId!!, event
                    )
                    // If the series master was seen earlier on this page, the exception takes the
                    // master's all-day flag. Otherwise the flag is null.
                    mastersById[event.seriesMasterId]?.isAllDay
                }
                // Occurrences skip handleEvent and the attachment step via continue. The set drops
                // occurrences that are duplicates by Event's equals and hashCode.
                Event.Type.occurrence -> {
                    occurrencesByMaster.getOrPut(event.seriesMasterId!!) {
                        mutableSetOf()
                    }.add(event)
                    continue
                }
                else -> null
            }

            handleEvent(data, event, allDay, ignoreChangeKeys)

            // removed events don't have attachments
            if (event.removed == null) {
                // An event without attachments has all of its stored attachments for this calendar
                // removed, so a flag that turns false clears them.
                if (event.hasAttachments) {
                    downloadAttachments(data, event)
                } else {
                    attachmentDb.deleteEverything(
                        data = data,
                        eventId = event.id,
                        calId = data.extras.getValue("extras.microsoft.events.calendarId") as String
                    )
                }
            }
        }

        // store the collected instances and exceptions of each series master
        for (id in mastersById.keys) {
            // Only masters seen on this page that also have at least one occurrence on this page
            // are written. Exceptions of a master without occurrences here are not passed on, and
            // exceptions is null when none were seen for that master.
            mastersById[id]?.let { master ->
                occurrencesByMaster[id]?.let { instances ->
                    eventDb.setInstances(
                        data = data,
                        calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                        master = master,
                        instances = instances,
                        exceptions = exceptionsByMaster[id],
                        firstSyncStart = "2025-07-01T00:00:00.0000000",
                        firstSyncEnd = "2027-12-31T23:59:59.9999999",
                    )
                }
            }
        }

        return body
    }

    /**
     * Inserts a reference attachment only when no row with its id exists for this event and
     * calendar. An existing row is left untouched, so changed data for a known attachment is not
     * written.
     */
    @Throws(RemoteException::class)
    private fun handleAttachment(
        data: SyncData,
        event: Event,
        attachment: ReferenceAttachment
    ) {
        if (!attachmentDb.doesAttachmentExist(
                data, attachment.id, event.id, data.extras.getValue("extras.microsoft.events.calendarId") as String
            )
        ) {
            val tree = TREE
            if (tree.isLoggable(Log.DEBUG, null)) {
                tree.rawLog(Log.DEBUG, null, null, "insert $attachment")
            }
            attachmentDb.insert(data, attachment, event.id, data.extras.getValue("extras.microsoft.events.calendarId") as String)
        } else {
            val tree = TREE
            if (tree.isLoggable(Log.DEBUG, null)) {
                tree.rawLog(Log.DEBUG, null, null, "nothing $attachment")
            }
        }
    }

    /**
     * Chooses delete, insert, nothing or update from the removed marker and the stored change key.
     * Example: with ignoreChangeKeys true, as in a full sync, an event whose local change key
     * equals the server one falls to the last branch and is updated anyway; with it false, the
     * same event is skipped.
     */
    @Throws(RemoteException::class)
    private fun handleEvent(
        data: SyncData,
        event: Event,
        originalAllDay: Boolean?,
        ignoreChangeKeys: Boolean
    ) {
        if (event.removed != null) {
            val tree = TREE
            if (tree.isLoggable(Log.DEBUG, null)) {
                tree.rawLog(Log.DEBUG, null, null, "delete $event")
            }
            eventDb.delete(
                data = data,
                eventId = event.id,
                calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String
            )
        } else {
            val localChangeKey = eventDb.getEventChangeKey(
                data = data,
                eventId = event.id,
                calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String
            )

            // A null key is taken to mean the event is not stored locally yet, so it is inserted
            // with the all-day flag passed in.
            if (localChangeKey == null) {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) {
                    tree.rawLog(Log.DEBUG, null, null, "insert $event")
                }
                eventDb.insert(
                    data = data,
                    event = event,
                    calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                    originalAllDay = originalAllDay
                )
            } else if (!ignoreChangeKeys && localChangeKey == event.changeKey) {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) {
                    tree.rawLog(Log.DEBUG, null, null, "nothing $event")
                }
            } else {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) {
                    tree.rawLog(
                        Log.DEBUG, null, null,
                        "update $event; local changeKey $localChangeKey (ignored? $ignoreChangeKeys)"
                    )
                }
                eventDb.update(
                    data = data,
                    event = event,
                    calendarId = data.extras.getValue("extras.microsoft.events.calendarId") as String,
                    originalAllDay = originalAllDay
                )
            }
        }
    }

    @Throws(RemoteException::class)
    private fun handleFileAttachment(
        data: SyncData,
        event: Event,
        attachment: FileAttachment
    ) {
        // Inline file attachments are skipped entirely; all others follow the same
        // insert-if-absent rule as handleAttachment.
        if (!attachment.isInline) {
            if (!attachmentDb.doesAttachmentExist(
                    data, attachment.id, event.id, data.extras.getValue("extras.microsoft.events.calendarId") as String
                )
            ) {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) {
                    tree.rawLog(Log.DEBUG, null, null, "insert $attachment")
                }
                attachmentDb.insertFileAttachment(data, attachment, event.id, data.extras.getValue("extras.microsoft.events.calendarId") as String)
            } else {
                val tree = TREE
                if (tree.isLoggable(Log.DEBUG, null)) {
                    tree.rawLog(Log.DEBUG, null, null, "nothing $attachment")
                }
            }
        }
    }

    /**
     * A missing stored state starts from an empty SyncState, whose token for this calendar is
     * passed to download. eventCopy replaces only this calendar's token, and save receives both
     * the new and the old state. A current-month sync downloads and applies events but never
     * saves, so the stored delta token stays as it was.
     */
    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        val state = stateDb.load(data) ?: SyncState()

        val nextToken = download(data, state.eventDeltaToken(data.extras.getValue("extras.microsoft.events.calendarId") as String))

        val newState = state.eventCopy(data.extras.getValue("extras.microsoft.events.calendarId") as String, nextToken)
        if (!data.currentMonthSync)
            stateDb.save(data, newState, state)
    }

    /**
     * All four error handlers behave the same way. HTTP 401 throws SyncException with the flag
     * true and any other code with false, and the message includes the error body read through
     * errorBody().string().
     */
    private fun handleAttachmentError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        } else {
            throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    /**
     * Used for event page responses; identical to handleAttachmentError.
     */
    private fun handleError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        } else {
            throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    /**
     * Used when fetching a single exception's originalStart; identical to handleAttachmentError.
     */
    private fun handleEventExceptionError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        } else {
            throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    /**
     * Used for file attachment lists; identical to handleAttachmentError.
     */
    private fun handleFileAttachmentError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        } else {
            throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }

    /**
     * Appends to the list under key and creates it on first use. The inner put resolves to the
     * map's member put, which takes precedence over this extension, so it does not recurse.
     */
    private fun MutableMap<String, MutableList<Event>>.put(
        key: String,
        value: Event
    ) {
        if (this.containsKey(key)) {
            this[key]!!.add(value)
        } else {
            put(key, mutableListOf(value))
        }
    }
}
