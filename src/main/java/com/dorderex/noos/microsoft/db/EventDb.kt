package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.EventInsert
import com.dorderex.noos.microsoft.model.EventUpdate
import com.dorderex.noos.ops.SyncData

interface EventDb {

    fun getNewEvents(data: SyncData, calendarId: String): List<EventInsert>

    fun getDirtyEvents(data: SyncData, calendarId: String): List<EventUpdate>

    fun getDeletedEvents(data: SyncData, calendarId: String): List<String>

    fun getEventChangeKey(data: SyncData, eventId: String, calendarId: String): String?

    fun insert(data: SyncData, event: Event, calendarId: String, originalAllDay: Boolean?)

    /**
     * originalAllDay defaults to null here, whereas insert requires callers to pass it explicitly,
     * even when it is null.
     */
    fun update(
        data: SyncData,
        event: Event,
        calendarId: String,
        localId: Long? = null,
        originalAllDay: Boolean? = null
    )

    fun delete(data: SyncData, eventId: String, calendarId: String)

    /**
     * instances is a Set, so equal events collapse, while exceptions is an ordered List, null when
     * the series has none. The sync window's bounds are passed as strings.
     */
    fun setInstances(
        data: SyncData,
        calendarId: String,
        master: Event,
        instances: Set<Event>,
        exceptions: List<Event>?,
        firstSyncStart: String,
        firstSyncEnd: String
    )
}
