/*
 * Mirrors the calendar store but for events, with every call scoped by a calendarId string. Of the
 * two writes, only insert takes the calendar's time zone, and both take a list of default
 * reminders.
 */
package com.dorderex.noos.google.db

import android.os.RemoteException
import com.dorderex.noos.google.model.Event
import com.dorderex.noos.ops.SyncData

interface EventDb {
    @Throws(RemoteException::class)
    fun insert(
        data: SyncData,
        event: Event,
        calendarId: String,
        calendarTimeZone: String,
        defaultReminders: List<Any>
    )

    /**
     * There is no time-zone parameter here, and localId defaults to null for callers that leave it
     * out.
     */
    @Throws(RemoteException::class)
    fun update(
        data: SyncData,
        event: Event,
        calendarId: String,
        defaultReminders: List<Any>,
        localId: Long? = null
    )

    fun delete(data: SyncData, id: String, calendarId: String)
    @Throws(RemoteException::class)
    fun getEventEtag(data: SyncData, id: String, calendarId: String): String?
    @Throws(RemoteException::class)
    fun getNewEvents(data: SyncData, calendarId: String): List<Event>
    @Throws(RemoteException::class)
    fun getDirtyEvents(data: SyncData, calendarId: String): List<Event>
    @Throws(RemoteException::class)
    fun getDeletedEvents(data: SyncData, calendarId: String): List<Event>
}
