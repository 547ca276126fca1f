/*
 * Implements Google's CalendarDb over the account's CalendarContract calendars through
 * AndroidCalendarDb. Incoming Calendar objects are turned into column values on insert and update;
 * rows going out become Calendar objects via toCalendar. New and changed calendars come from the
 * same dirty query and are told apart only by whether the row has a sync id.
 */
package com.dorderex.noos.android.google.db

import android.os.RemoteException
import com.dorderex.noos.android.db.AndroidAttendee
import com.dorderex.noos.android.db.AndroidCalendar
import com.dorderex.noos.android.db.AndroidCalendarDb
import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.android.db.AndroidReminder
import com.dorderex.noos.google.db.CalendarDb
import com.dorderex.noos.google.model.Calendar
import com.dorderex.noos.ops.SyncData

/**
 * Implements CalendarDb over the account's CalendarContract calendars: the etag is kept in
 * cal_sync2, Google's summary as the name and the user's summaryOverride as the display name.
 */
class CalendarDbForAndroid(private val calendarDb: AndroidCalendarDb) : CalendarDb {

    @Throws(RemoteException::class)
    override fun insert(data: SyncData, calendar: Calendar) {
        // The owner account is the account name for the primary calendar and the calendar id for
        // the others. Reminder methods, availability and attendee types are fixed lists of what
        // this mapping can express.
        calendarDb.insert(
            data.account(), syncId = calendar.id, name = calendar.summary, color = calendar.color(),
            colorKey = calendar.colorId, accessLevel = calendar.accessRole.toAccessLevel(),
            ownerAccount = if (calendar.primary) data.account().name else calendar.id, isPrimary = calendar.primary,
            calSync2 = calendar.etag, displayName = calendar.summaryOverride, timeZone = calendar.timeZone,
            visible = calendar.selected, allowedReminders = ALLOWED_REMINDERS,
            allowedAvailability = listOf(AndroidEvent.Availability.BUSY, AndroidEvent.Availability.FREE),
            allowedAttendeeTypes = listOf(AndroidAttendee.AttendeeType.REQUIRED, AndroidAttendee.AttendeeType.OPTIONAL,
                AndroidAttendee.AttendeeType.RESOURCE)
        )
    }

    @Throws(RemoteException::class)
    override fun update(data: SyncData, calendar: Calendar, localId: Long?) {
        // Writes the same fields as insert except visibility and the allowed lists, which are set
        // only when the row is created.
        calendarDb.update(
            data.account(), syncId = calendar.id, localId = localId, name = calendar.summary, color = calendar.color(),
            colorKey = calendar.colorId, accessLevel = calendar.accessRole.toAccessLevel(),
            ownerAccount = if (calendar.primary) data.account().name else calendar.id, isPrimary = calendar.primary,
            calSync2 = calendar.etag, displayName = calendar.summaryOverride, timeZone = calendar.timeZone
        )
    }

    @Throws(RemoteException::class)
    override fun delete(data: SyncData, id: String) = calendarDb.delete(data.account(), id)

    @Throws(RemoteException::class)
    override fun getCalendarEtag(data: SyncData, calendarId: String): String? =
        calendarDb.getCalendar(data.account(), calendarId) { it.calSync2 }

    /**
     * A dirty row without a sync id has never been uploaded, so it is returned as new. The mapper
     * gives null for the others, and filterNotNull removes them.
     */
    @Throws(RemoteException::class)
    override fun getNewCalendars(data: SyncData): List<Calendar> =
        calendarDb.getDirtyCalendars(data.account()) { it.takeIf { c -> c.syncId == null }?.toCalendar() }.filterNotNull()

    /**
     * The complement of getNewCalendars: dirty rows that already have a sync id.
     */
    @Throws(RemoteException::class)
    override fun getDirtyCalendars(data: SyncData): List<Calendar> =
        calendarDb.getDirtyCalendars(data.account()) { it.takeIf { c -> c.syncId != null }?.toCalendar() }.filterNotNull()

    /**
     * Only the id is known for a deleted row; every other field is left empty or null.
     */
    @Throws(RemoteException::class)
    override fun getDeletedCalendars(data: SyncData): List<Calendar> =
        calendarDb.getDeletedCalendars(data.account()).map { Calendar(it, "", description = null, location = null,
            timeZone = null, summaryOverride = null, colorId = null, backgroundColor = null, foregroundColor = null) }

    @Throws(RemoteException::class)
    override fun getSyncableCalendars(data: SyncData): List<Calendar> =
        calendarDb.getSyncableCalendars(data.account()) { it.toCalendar() }

    /** The row as Google's calendar: a local rename is the summaryOverride. */
    private fun AndroidCalendar.toCalendar() = Calendar(
        id = syncId.orEmpty(), etag = calSync2.orEmpty(), summary = name, description = null, location = location,
        timeZone = timeZone, summaryOverride = displayName?.takeIf { it != name }, colorId = colorKey,
        backgroundColor = "#%06X".format(color and 0xFFFFFF), foregroundColor = null
    )

    /**
     * A missing background colour, or one asColor gives null for, becomes 0.
     */
    private fun Calendar.color() = backgroundColor?.asColor() ?: 0

    /**
     * Each Google access role maps to one CalendarContract access level; writer becomes
     * CONTRIBUTOR.
     */
    private fun Calendar.AccessRole.toAccessLevel() = when (this) {
        Calendar.AccessRole.freeBusyReader -> AndroidCalendar.AccessLevel.FREEBUSY
        Calendar.AccessRole.reader -> AndroidCalendar.AccessLevel.READ
        Calendar.AccessRole.writer -> AndroidCalendar.AccessLevel.CONTRIBUTOR
        Calendar.AccessRole.owner -> AndroidCalendar.AccessLevel.OWNER
    }

    private companion object {
        /**
         * Alert, email and SMS are the methods writeChildren in EventDbForAndroid can produce from
         * Google's popup, email and sms.
         */
        val ALLOWED_REMINDERS = listOf(AndroidReminder.ReminderMethod.ALERT, AndroidReminder.ReminderMethod.EMAIL,
            AndroidReminder.ReminderMethod.SMS)
    }
}
