/*
 * Declares the local calendar store that sync uses. Each call takes the SyncData of the current
 * run. It reads new, dirty and deleted calendars to push, and it writes or prunes calendars.
 */
package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.Calendar
import com.dorderex.noos.microsoft.model.CalendarInsert
import com.dorderex.noos.microsoft.model.CalendarUpdate
import com.dorderex.noos.ops.SyncData

interface CalendarDb {

    fun getNewCalendars(data: SyncData): List<CalendarInsert>

    fun getDirtyCalendars(data: SyncData): List<CalendarUpdate>

    fun getDeletedCalendars(data: SyncData): List<String>

    fun getCalendarChangeKey(data: SyncData, id: String): String?

    fun getSyncableCalendars(data: SyncData): List<String>

    fun insert(data: SyncData, calendar: Calendar)

    /**
     * localId defaults to null, so callers may omit it.
     */
    fun update(data: SyncData, calendar: Calendar, localId: Long? = null)

    fun delete(data: SyncData, id: String)

    /**
     * The list holds the ids to keep.
     */
    fun deleteEverythingExcept(data: SyncData, ids: List<String>)
}
