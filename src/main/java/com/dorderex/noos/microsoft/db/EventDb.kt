package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.ops.SyncData

interface EventDb {

    fun getNewEvents(data: SyncData, calendarId: String): List<Event>

    fun getDirtyEvents(data: SyncData, calendarId: String): List<Event>

    fun getDeletedEvents(data: SyncData, calendarId: String): List<Event>

    fun getEventChangeKey(data: SyncData, id: String, calendarId: String): String?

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

    fun delete(data: SyncData, id: String, calendarId: String)

    /**
     * occurrences is a Set, so equal events collapse, while exceptions is an ordered List. start
     * and end are passed as strings.
     */
    fun setInstances(
        data: SyncData,
        calendarId: String,
        master: Event,
        occurrences: Set<Event>,
        exceptions: List<Event>,
        start: String,
        end: String
    )
}
