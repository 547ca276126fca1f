/*
 * Translates between Microsoft Graph calendars and the account's Android calendars through
 * AndroidCalendarDb. Dirty local calendars are split on syncId into creates and updates for
 * upload. Their colour goes up as a Graph preset when the colour key names one. Server calendars
 * come down through insert and update, which store the changeKey and the auto-colour flag.
 */
package com.dorderex.noos.android.microsoft.db

import android.os.RemoteException
import com.dorderex.noos.android.db.AndroidCalendar
import com.dorderex.noos.android.db.AndroidCalendarDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.CalendarDb
import com.dorderex.noos.microsoft.model.Calendar
import com.dorderex.noos.microsoft.model.CalendarColor
import com.dorderex.noos.microsoft.model.CalendarInsert
import com.dorderex.noos.microsoft.model.CalendarUpdate
import com.dorderex.noos.ops.SyncData

/**
 * Implements CalendarDb over the account's CalendarContract calendars: the changeKey is kept in
 * cal_sync2 and the auto-colour mark in cal_sync3. A local colour that is one of Graph's presets
 * (its colour key) goes up as that preset, any other as its hex.
 */
class CalendarDbForAndroid(private val calendarDb: AndroidCalendarDb) : CalendarDb {

    @Throws(RemoteException::class)
    override fun getNewCalendars(data: SyncData): List<CalendarInsert> =
        calendarDb.getDirtyCalendars(data.account()) { calendar ->
            if (calendar.syncId == null) {
                // The preset and its hex are sent together. A calendar with no preset sends null
                // as the color and its own colour as hex.
                val preset = calendar.preset()
                // The display name wins over the name whenever it is set.
                CalendarInsert(
                    localId = calendar.localId,
                    name = calendar.displayName ?: calendar.name,
                    color = preset,
                    hexColor = preset?.hex ?: calendar.color.toHex()
                )
            } else null
        }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDirtyCalendars(data: SyncData): List<CalendarUpdate> =
        calendarDb.getDirtyCalendars(data.account()) { calendar ->
            calendar.syncId?.let { id ->
                CalendarUpdate(id).apply {
                    name(calendar.displayName ?: calendar.name)
                    // A preset is passed through color; without one, hexColor carries the
                    // calendar's own colour.
                    calendar.preset()?.let { color(it) } ?: hexColor(calendar.color.toHex())
                }
            }
        }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDeletedCalendars(data: SyncData): List<String> = calendarDb.getDeletedCalendars(data.account())

    @Throws(RemoteException::class)
    override fun getCalendarChangeKey(data: SyncData, id: String): String? =
        calendarDb.getCalendar(data.account(), id) { it.calSync2 }

    /**
     * The !! throws if the provider returns a syncable calendar that has no sync id.
     */
    @Throws(RemoteException::class)
    override fun getSyncableCalendars(data: SyncData): List<String> =
        calendarDb.getSyncableCalendars(data.account()) { it.syncId!! }

    @Throws(RemoteException::class)
    override fun insert(data: SyncData, calendar: Calendar) {
        // The owner falls back to the account name when Graph gives no owner address.
        calendarDb.insert(
            data.account(),
            syncId = calendar.id,
            name = calendar.name,
            color = calendar.colorValue,
            colorKey = calendar.colorKey,
            accessLevel = calendar.accessLevel,
            ownerAccount = calendar.owner?.address ?: data.account().name,
            isPrimary = calendar.isDefaultCalendar,
            calSync2 = calendar.changeKey,
            calSync3 = calendar.toAutoColorCalendar,
            allowedReminders = ALLOWED_REMINDER_METHODS,
            allowedAvailability = ALLOWED_AVAILABILITY,
            allowedAttendeeTypes = ALLOWED_ATTENDEE_TYPES
        )
    }

    @Throws(RemoteException::class)
    override fun update(data: SyncData, calendar: Calendar, localId: Long?) {
        // localId may be null here. Unlike insert, no allowed reminder, availability or attendee
        // sets are passed.
        calendarDb.update(
            data.account(),
            syncId = calendar.id,
            localId = localId,
            name = calendar.name,
            color = calendar.colorValue,
            colorKey = calendar.colorKey,
            accessLevel = calendar.accessLevel,
            ownerAccount = calendar.owner?.address ?: data.account().name,
            isPrimary = calendar.isDefaultCalendar,
            calSync2 = calendar.changeKey,
            calSync3 = calendar.toAutoColorCalendar
        )
    }

    @Throws(RemoteException::class)
    override fun delete(data: SyncData, id: String) = calendarDb.delete(data.account(), id)

    @Throws(RemoteException::class)
    override fun deleteEverythingExcept(data: SyncData, ids: List<String>) =
        calendarDb.deleteEverythingExcept(data.account(), ids)

    /** The Graph preset the calendar's colour key names, or null for a colour of its own. */
    private fun AndroidCalendar.preset(): CalendarColor? =
        CalendarColor.values().firstOrNull { it.name == colorKey && it.hex != null }

    /**
     * Drops the alpha byte and pads to six hex digits; for example, the ARGB Int 0xFF3366CC gives
     * "#3366CC".
     */
    private fun Int.toHex() = "#%06X".format(this and 0xFFFFFF)
}
