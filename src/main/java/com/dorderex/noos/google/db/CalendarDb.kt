/*
 * Declares the local calendar store a sync pass works through with a SyncData context. It writes a
 * Calendar, deletes one by string id, reads a stored etag, and lists new, dirty, deleted or
 * syncable calendars.
 */
package com.dorderex.noos.google.db

import android.os.RemoteException
import com.dorderex.noos.google.model.Calendar
import com.dorderex.noos.ops.SyncData

interface CalendarDb {
    @Throws(RemoteException::class)
    fun insert(data: SyncData, calendar: Calendar)
    @Throws(RemoteException::class)
    fun update(data: SyncData, calendar: Calendar, localId: Long? = null)
    @Throws(RemoteException::class)
    fun delete(data: SyncData, id: String)
    @Throws(RemoteException::class)
    fun getCalendarEtag(data: SyncData, calendarId: String): String?
    @Throws(RemoteException::class)
    fun getNewCalendars(data: SyncData): List<Calendar>
    @Throws(RemoteException::class)
    fun getDirtyCalendars(data: SyncData): List<Calendar>
    @Throws(RemoteException::class)
    fun getDeletedCalendars(data: SyncData): List<Calendar>
    @Throws(RemoteException::class)
    fun getSyncableCalendars(data: SyncData): List<Calendar>
}
