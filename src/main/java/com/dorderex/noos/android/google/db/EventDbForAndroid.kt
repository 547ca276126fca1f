/*
 * Implements Google's EventDb over CalendarContract events through AndroidEventDb, with attendees,
 * reminders and the colour palette in their own stores. On the way in, Times derives start, end or
 * duration and zone, lines splits the recurrence into per-kind columns, and writeChildren adds
 * attendees and reminders after the event row. On the way out, toEvent and recurrenceLines rebuild
 * a Google event from a row. New, changed and deleted events are read per calendar, named by its
 * sync id.
 */
package com.dorderex.noos.android.google.db

import android.os.RemoteException
import com.dorderex.noos.android.db.AndroidAttendee
import com.dorderex.noos.android.db.AndroidAttendeeDb
import com.dorderex.noos.android.db.AndroidColorDb
import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.android.db.AndroidEventDb
import com.dorderex.noos.android.db.AndroidReminder
import com.dorderex.noos.android.db.AndroidReminderDb
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.google.db.EventDb
import com.dorderex.noos.google.model.Event
import com.dorderex.noos.ops.SyncData

/**
 * Implements EventDb over CalendarContract events of the account: the etag is sync_data2, the
 * event colour comes from the account's Google event palette (Colors), RRULE/EXRULE/RDATE/EXDATE
 * lines of the recurrence go to their columns, and attendees and reminders are rewritten on each
 * update. A recurring event keeps its length as duration.
 */
class EventDbForAndroid(
    private val eventDb: AndroidEventDb,
    private val attendeeDb: AndroidAttendeeDb,
    private val reminderDb: AndroidReminderDb,
    private val colorDb: AndroidColorDb
) : EventDb {

    /**
     * Creates the event row, then its attendees and reminders.
     */
    @Throws(RemoteException::class)
    override fun insert(data: SyncData, event: Event, calendarId: String, calendarTimeZone: String, defaultReminders: List<Any>) {
        val account = data.account()
        // Passes the calendar's zone as the fallback for a timed event that has no zone of its
        // own.
        val times = Times(event, calendarTimeZone)
        // The organizer is the first attendee flagged as organizer, or null. The colour value is
        // looked up in the account's event palette by colorId, and originalAllDay is true when the
        // original start is a date without a time.
        eventDb.insert(
            account, syncId = event.id, calendarSyncId = calendarId, allDay = times.allDay, dtstart = times.start,
            dtend = times.end, duration = times.duration, rdate = event.lines("RDATE"), rrule = event.lines("RRULE"),
            exdate = event.lines("EXDATE"), exrule = event.lines("EXRULE"), originalSyncId = event.recurringEventId,
            originalInstanceTime = event.originalStartTime?.millis(), originalAllDay = event.originalStartTime?.let { it.date != null },
            timezone = times.timeZone, endTimezone = event.end?.timeZone, title = event.summary, location = event.location,
            description = event.description, color = event.colorId?.let { colorDb.getEventColorValue(account, it) },
            colorKey = event.colorId, organizer = event.attendees.firstOrNull { it.organizer }?.email,
            status = event.androidStatus(), accessLevel = event.accessLevel(), availability = event.availability(),
            guestsCanInviteOthers = event.guestsCanInviteOthers, guestsCanModify = event.guestsCanModify,
            guestsCanSeeGuests = event.guestsCanSeeOtherGuests, syncData2 = event.etag
        )
        // Children are written after the event row because they are addressed by the event's sync
        // id and calendar.
        writeChildren(data, event, calendarId, defaultReminders)
    }

    @Throws(RemoteException::class)
    override fun update(data: SyncData, event: Event, calendarId: String, defaultReminders: List<Any>, localId: Long?) {
        val account = data.account()
        // No calendar zone is given, so a timed event without its own zone gets a null zone here.
        // The timezone argument below then becomes empty and leaves the stored zone as it was.
        val times = Times(event, calendarTimeZone = null)
        // Every field except timezone is wrapped in Optional.some, so a null from Google
        // overwrites the stored value instead of keeping it.
        eventDb.update(
            account, syncId = event.id, calendarSyncId = calendarId, localId = localId,
            allDay = Optional.some(times.allDay), dtstart = Optional.some(times.start), dtend = Optional.some(times.end),
            duration = Optional.some(times.duration), rdate = Optional.some(event.lines("RDATE")),
            rrule = Optional.some(event.lines("RRULE")), exdate = Optional.some(event.lines("EXDATE")),
            exrule = Optional.some(event.lines("EXRULE")), originalSyncId = Optional.some(event.recurringEventId),
            originalInstanceTime = Optional.some(event.originalStartTime?.millis()),
            timezone = times.timeZone?.let { Optional.some(it) } ?: Optional.empty(),
            endTimezone = Optional.some(event.end?.timeZone), title = Optional.some(event.summary),
            location = Optional.some(event.location), description = Optional.some(event.description),
            color = Optional.some(event.colorId?.let { colorDb.getEventColorValue(account, it) }),
            colorKey = Optional.some(event.colorId), status = Optional.some(event.androidStatus()),
            accessLevel = Optional.some(event.accessLevel()), availability = Optional.some(event.availability()),
            guestsCanInviteOthers = Optional.some(event.guestsCanInviteOthers),
            guestsCanModify = Optional.some(event.guestsCanModify),
            guestsCanSeeGuests = Optional.some(event.guestsCanSeeOtherGuests), syncData2 = Optional.some(event.etag)
        )
        // Existing attendees and reminders are deleted before writeChildren inserts the new set;
        // without this, each update would add duplicates.
        attendeeDb.getAttendees(account, event.id, calendarId) { it.id }.forEach { attendeeDb.delete(account, it) }
        reminderDb.getReminders(account, event.id, calendarId) { it.localId }.forEach { reminderDb.delete(account, it) }
        writeChildren(data, event, calendarId, defaultReminders)
    }

    /** Attendees, and the reminders: the calendar's defaults (Event.Reminder) when the event uses them. */
    private fun writeChildren(data: SyncData, event: Event, calendarId: String, defaultReminders: List<Any>) {
        // Inserts one attendee row per Google attendee and one reminder row per chosen reminder,
        // all addressed by the event's sync id and calendar id.
        val account = data.account()
        event.attendees.forEach {
            attendeeDb.insert(
                account, eventSyncId = event.id, calendarSyncId = calendarId, email = it.email,
                relationship = if (it.organizer) AndroidAttendee.Relationship.ORGANIZER else AndroidAttendee.Relationship.ATTENDEE,
                status = when (it.responseStatus) {
                    Event.Response.NEEDS_ACTION -> AndroidAttendee.AttendeeStatus.INVITED
                    Event.Response.ACCEPTED -> AndroidAttendee.AttendeeStatus.ACCEPTED
                    Event.Response.DECLINED -> AndroidAttendee.AttendeeStatus.DECLINED
                    Event.Response.TENTATIVE -> AndroidAttendee.AttendeeStatus.TENTATIVE
                },
                type = when {
                    it.resource -> AndroidAttendee.AttendeeType.RESOURCE
                    it.optional -> AndroidAttendee.AttendeeType.OPTIONAL
                    else -> AndroidAttendee.AttendeeType.REQUIRED
                },
                name = it.displayName
            )
        }
        val reminders = event.reminders
        // With no reminder block, or with useDefault set, the calendar's defaults are used;
        // entries in that list that are not Event.Reminder are dropped. Otherwise only the event's
        // own overrides are used.
        val list = if (reminders == null || reminders.useDefault) defaultReminders.filterIsInstance<Event.Reminder>() else reminders.overrides
        list.forEach {
            reminderDb.insert(
                account, eventSyncId = event.id, calendarSyncId = calendarId,
                method = when (it.method) {
                    // Google's popup reminder is stored as an alert.
                    Event.ReminderMethod.POPUP -> AndroidReminder.ReminderMethod.ALERT
                    Event.ReminderMethod.EMAIL -> AndroidReminder.ReminderMethod.EMAIL
                    Event.ReminderMethod.SMS -> AndroidReminder.ReminderMethod.SMS
                },
                minutes = it.minutes
            )
        }
    }

    /**
     * Deletes by event sync id within the calendar.
     */
    override fun delete(data: SyncData, id: String, calendarId: String) = eventDb.delete(data.account(), id, calendarId)

    @Throws(RemoteException::class)
    override fun getEventEtag(data: SyncData, id: String, calendarId: String): String? =
        eventDb.getEvent(data.account(), id, calendarId) { it.syncData2 }

    /**
     * Dirty events without a sync id have never been uploaded and are returned as new; the rest
     * map to null and are filtered out.
     */
    @Throws(RemoteException::class)
    override fun getNewEvents(data: SyncData, calendarId: String): List<Event> =
        eventDb.getDirtyEvents(data.account(), calendarId) { if (it.syncId == null) it.toEvent() else null }.filterNotNull()

    /**
     * The complement of getNewEvents: dirty events that already have a sync id.
     */
    @Throws(RemoteException::class)
    override fun getDirtyEvents(data: SyncData, calendarId: String): List<Event> =
        eventDb.getDirtyEvents(data.account(), calendarId) { if (it.syncId != null) it.toEvent() else null }.filterNotNull()

    /**
     * A deleted event is returned with just its id and etag.
     */
    @Throws(RemoteException::class)
    override fun getDeletedEvents(data: SyncData, calendarId: String): List<Event> =
        eventDb.getDeletedEventsWithEtag(data.account(), calendarId).map { (id, etag) -> Event(id = id, etag = etag) }

    /** Start, end (or duration for a series), all-day flag and zone of a Google event. */
    private class Times(event: Event, calendarTimeZone: String?) {
        /**
         * An event counts as all-day when its start has a date rather than a date-time.
         */
        val allDay = event.start?.date != null
        /**
         * A start is required; an event without one throws here.
         */
        val start = event.start!!.millis()
        /**
         * A missing end is taken as the start, giving a zero length.
         */
        private val endMillis = event.end?.millis() ?: start
        /**
         * A recurring event stores no end, only a duration.
         */
        val end: Long? = if (event.recurrence.isNullOrEmpty()) endMillis else null
        /**
         * The length is given in whole seconds; for example, a start at 10:00 and an end at 11:30
         * differ by 5,400,000 ms and give "P5400S".
         */
        val duration: String? = if (event.recurrence.isNullOrEmpty()) null else "P${(endMillis - start) / 1000}S"
        /**
         * All-day events are stored in UTC. Timed events use the start's zone, and failing that
         * the calendar's zone, which may be null.
         */
        val timeZone: String? = if (allDay) "UTC" else event.start?.timeZone ?: calendarTimeZone
    }

    /** The recurrence lines named kind, without the name, e.g. "EXDATE;TZID=Europe/Berlin:20250101T100000" gives "Europe/Berlin;20250101T100000". */
    private fun Event.lines(kind: String): String? = recurrence.orEmpty()
        .filter { it.startsWith("$kind:") || it.startsWith("$kind;") }
        .map { line ->
            val params = line.substringBefore(':').split(';').drop(1)
            // Only the TZID parameter is kept; others such as VALUE=DATE are dropped.
            // "RRULE:FREQ=DAILY" gives "FREQ=DAILY", lines of one kind are joined with newlines,
            // and no matching line gives null.
            val tz = params.firstOrNull { it.startsWith("TZID=") }?.removePrefix("TZID=")
            (tz?.let { "$it;" } ?: "") + line.substringAfter(':')
        }
        .takeIf { it.isNotEmpty() }?.joinToString("\n")

    /**
     * Each Google status maps to the CalendarContract status of the same name.
     */
    private fun Event.androidStatus() = when (status) {
        Event.Status.CONFIRMED -> AndroidEvent.Status.CONFIRMED
        Event.Status.TENTATIVE -> AndroidEvent.Status.TENTATIVE
        Event.Status.CANCELLED -> AndroidEvent.Status.CANCELLED
    }

    /**
     * Each Google visibility maps to the access level of the same name.
     */
    private fun Event.accessLevel() = when (visibility) {
        Event.Visibility.DEFAULT -> AndroidEvent.AccessLevel.DEFAULT
        Event.Visibility.PUBLIC -> AndroidEvent.AccessLevel.PUBLIC
        Event.Visibility.PRIVATE -> AndroidEvent.AccessLevel.PRIVATE
        Event.Visibility.CONFIDENTIAL -> AndroidEvent.AccessLevel.CONFIDENTIAL
    }

    /**
     * Only TRANSPARENT counts as free; opaque and missing transparency both count as busy.
     */
    private fun Event.availability() =
        if (transparency == Event.Transparency.TRANSPARENT) AndroidEvent.Availability.FREE else AndroidEvent.Availability.BUSY

    /** The row as a Google event, for the upload. */
    private fun AndroidEvent.toEvent() = Event(
        id = syncId.orEmpty(), etag = syncData2, recurringEventId = originalSyncId,
        start = dateTime(dtstart), end = dateTime(dtend ?: (dtstart + (duration?.toDurationMillis() ?: 0L))),
        recurrence = listOfNotNull(rrule?.let { "RRULE:$it" }) + recurrenceLines("EXRULE", exrule, false) +
            recurrenceLines("RDATE", rdate, true) + recurrenceLines("EXDATE", exdate, true),
        summary = title, description = description,
        location = location, colorId = colorKey,
        status = when (status) {
            // The stored status maps back one-to-one onto Google's.
            AndroidEvent.Status.TENTATIVE -> Event.Status.TENTATIVE
            AndroidEvent.Status.CONFIRMED -> Event.Status.CONFIRMED
            AndroidEvent.Status.CANCELLED -> Event.Status.CANCELLED
        },
        transparency = if (availability == AndroidEvent.Availability.FREE) Event.Transparency.TRANSPARENT else Event.Transparency.OPAQUE,
        guestsCanModify = guestsCanModify, guestsCanInviteOthers = guestsCanInviteOthers,
        guestsCanSeeOtherGuests = guestsCanSeeGuests
    )

    /**
     * An all-day row becomes a date-only value with no zone; a timed row becomes a date-time in
     * the row's timezone.
     */
    private fun AndroidEvent.dateTime(millis: Long) =
        if (allDay) Event.DateTime(millis.toStringRfc3339(true), null, null)
        else Event.DateTime(null, millis.toStringRfc3339(false), timezone)

    /** Column lines ("zone;value" or "value" for dates, all-day dates without a time) back as recurrence lines named kind. */
    private fun recurrenceLines(kind: String, value: String?, dates: Boolean): List<String> =
        value?.split("\n").orEmpty().filter { it.isNotBlank() }.map {
            // Reverses lines for RDATE and EXDATE. "Europe/Berlin;20250101T100000" becomes
            // "EXDATE;TZID=Europe/Berlin:20250101T100000", and "20250101" becomes
            // "EXDATE;VALUE=DATE:20250101".
            when {
                dates && it.contains(';') -> "$kind;TZID=${it.substringBefore(';')}:${it.substringAfter(';')}"
                // A date value with no 'T' has no time, so it is marked VALUE=DATE. EXRULE is
                // called with dates false and always takes the plain "kind:value" form.
                dates && !it.contains('T') -> "$kind;VALUE=DATE:$it"
                else -> "$kind:$it"
            }
        }
}

/** A Google date (all-day) or date-time as millis. */
private fun Event.DateTime.millis() = (date ?: dateTime!!).parseRfc3339()
