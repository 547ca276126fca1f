/*
 * Builds remote insert and update payloads from a local event row, together with attendees and
 * reminders the caller has already converted. Both builders share private helpers that turn start
 * and end instants into a date or date-time string depending on the all-day flag, assemble
 * recurrence lines, and map the status, availability and access-level enums. The update path needs
 * the event to carry a sync id and sends its etag, while the insert uses the local id. Reminders
 * are always sent as explicit overrides with defaults turned off.
 */
package com.dorderex.noos.android.google.db

import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.google.model.Event
import com.dorderex.noos.google.model.EventInsert
import com.dorderex.noos.google.model.EventUpdate

fun AndroidEvent.toInsert(attendees: List<Event.Attendee>, reminders: List<Event.Reminder>): EventInsert {
    val startTime = start()
    val endTime = end()
    return EventInsert(
            id = localId,

            start = startTime,
            end = endTime,
            endTimeUnspecified = endTime == null,
            recurrence = recurrence(),

            recurringEventId = originalSyncId,
            originalStartTime = originalStartTime(),

            status = toStatus(status),

            summary = title,
            description = description,
            location = location,
            colorId = colorId(),
            transparency = toTransparency(availability),
            visibility = toVisibility(accessLevel),

            guestsCanModify = guestsCanModify,
            guestsCanInviteOthers = guestsCanInviteOthers,
            guestsCanSeeOtherGuests = guestsCanSeeGuests,

            attendees = attendees,
            reminders = Event.Reminders(
                    useDefault = false,
                    overrides = reminders),
            extendedProperties = listOf()
    )
}

/**
 * Only events that already have a syncId can be updated: a null syncId makes the `!!` throw
 * NullPointerException before any field is set.
 */
fun AndroidEvent.toUpdate(attendees: List<Event.Attendee>, reminders: List<Event.Reminder>) = EventUpdate(
        syncId = syncId!!,
        etag = syncData2).also { update ->

    val startTime = start()
    val endTime = end()
    update.start(startTime)
    update.end(endTime)
    update.endTimeUnspecified(endTime == null)
    update.recurrence(recurrence())
    update.recurringEventId(originalSyncId)

    update.originalStartTime(originalStartTime())

    update.status(toStatus(status))

    update.summary(title)
    update.description(description)
    update.location(location)
    update.colorId(colorId())
    update.transparency(toTransparency(availability))
    update.visibility(toVisibility(accessLevel))

    update.guestsCanModify(guestsCanModify)
    update.guestsCanInviteOthers(guestsCanInviteOthers)
    update.guestsCanSeeOtherGuests(guestsCanSeeGuests)

    update.attendees(attendees)
    update.reminders(Event.Reminders(
            useDefault = false,
            overrides = reminders))
}

private fun AndroidEvent.start(): Event.DateTime {
    // Exactly one of date and dateTime is filled, chosen by allDay, and the event's own timezone
    // is attached in both cases.
    val date = if (allDay) toStringRfc3339(dtstart, allDay = true) else null
    val dateTime = if (!allDay) toStringRfc3339(dtstart, allDay = false) else null
    return Event.DateTime(date = date, dateTime = dateTime, timeZone = timezone)
}

private fun AndroidEvent.end(): Event.DateTime? {
    var date: String? = null
    var dateTime: String? = null

    if (allDay) {
        // Without dtend, the end is dtstart plus the duration: dtstart 1,000,000 ms with a
        // duration that toDurationMillis turns into 3,600,000 ms gives 4,600,000 ms; if both dtend
        // and duration are null, the `!!` throws.
        val end = dtend ?: (dtstart + toDurationMillis(duration!!))
        date = toStringRfc3339(end, allDay = true)
    }
    if (!allDay) {
        val end = dtend ?: (dtstart + toDurationMillis(duration!!))
        dateTime = toStringRfc3339(end, allDay = false)
    }

    // An event with no separate end timezone reuses the start timezone.
    val timezone = endTimezone ?: this.timezone
    return Event.DateTime(date = date, dateTime = dateTime, timeZone = timezone)
}

private fun AndroidEvent.originalStartTime(): Event.DateTime? {
    // Only instances of a recurring series carry an originalSyncId; for those, originalAllDay and
    // originalInstanceTime must also be set, or the `!!` operators throw.
    if (originalSyncId == null) return null
    var date: String? = null
    var dateTime: String? = null

    if (originalAllDay!!) {
        date = toStringRfc3339(originalInstanceTime!!, allDay = true)
    }
    if (!originalAllDay!!) {
        dateTime = toStringRfc3339(originalInstanceTime!!, allDay = false)
    }

    // The event's own timezone is used here, not a separate timezone of the original instance.
    return Event.DateTime(date = date, dateTime = dateTime, timeZone = timezone)
}

private fun AndroidEvent.recurrence(): List<String> {
    // Each non-null field becomes one prefixed line in the fixed order RRULE, RDATE, EXRULE,
    // EXDATE, so rrule "FREQ=DAILY" yields "RRULE:FREQ=DAILY"; an event with none of them gets an
    // empty list.
    val list = mutableListOf<String>()
    if (rrule != null) {
        list += "RRULE:$rrule"
    }
    if (rdate != null) {
        list += "RDATE:$rdate"
    }
    if (exrule != null) {
        list += "EXRULE:$exrule"
    }
    if (exdate != null) {
        list += "EXDATE:$exdate"
    }
    return list
}

private fun AndroidEvent.colorId(): String? {
    val key = colorKey
    // A blank or null key is sent as null, so no empty color id reaches the payload.
    return if (key.isNullOrBlank()) null else key
}

private fun toStatus(status: AndroidEvent.Status) = when (status) {
    AndroidEvent.Status.CANCELLED -> Event.Status.CANCELLED
    AndroidEvent.Status.CONFIRMED -> Event.Status.CONFIRMED
    AndroidEvent.Status.TENTATIVE -> Event.Status.TENTATIVE
}

/**
 * Both BUSY and TENTATIVE count as opaque, and the else branch sends any other availability value
 * as opaque too.
 */
private fun toTransparency(availability: AndroidEvent.Availability): Event.Transparency = when (availability) {
    AndroidEvent.Availability.BUSY -> Event.Transparency.OPAQUE
    AndroidEvent.Availability.TENTATIVE -> Event.Transparency.OPAQUE
    AndroidEvent.Availability.FREE -> Event.Transparency.TRANSPARENT
    else -> Event.Transparency.OPAQUE
}

private fun toVisibility(accessLevel: AndroidEvent.AccessLevel) = when (accessLevel) {
    AndroidEvent.AccessLevel.DEFAULT -> Event.Visibility.DEFAULT
    AndroidEvent.AccessLevel.PUBLIC -> Event.Visibility.PUBLIC
    AndroidEvent.AccessLevel.PRIVATE -> Event.Visibility.PRIVATE
    AndroidEvent.AccessLevel.CONFIDENTIAL -> Event.Visibility.CONFIDENTIAL
}
