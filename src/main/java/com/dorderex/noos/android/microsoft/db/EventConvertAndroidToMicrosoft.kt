/*
 * Builds the create and update payloads for a remote calendar event from a local event row.
 * Attendees, the reminder and categories arrive already prepared by the caller; single attendees
 * are converted with `toAttendee`. Both builders share the private helpers for event type,
 * duration-based end, sensitivity and online-meeting detection, so the two payloads carry the same
 * values. The insert sets every field in its constructor, while the update sets them through
 * setter calls inside `apply`.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.AndroidAttendee
import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.android.google.db.toDurationMillis
import com.dorderex.noos.android.google.db.toStringMsRfc3339
import com.dorderex.noos.microsoft.model.DateTimeTimeZone
import com.dorderex.noos.microsoft.model.EmailAddress
import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.EventInsert
import com.dorderex.noos.microsoft.model.EventUpdate
import com.dorderex.noos.microsoft.model.ItemBody
import com.dorderex.noos.microsoft.model.Sensitivity

/**
 * A null `reminder` turns the reminder off and leaves the minutes null. A non-null value,
 * including 0, turns it on.
 */
fun AndroidEvent.toInsert(
    attendees: List<Event.Attendee>,
    reminder: Int?,
    categories: List<String>,
) = EventInsert(
    localId = this@toInsert.localId,
    start = this@toInsert.dtstart.toDateTimeTimeZone(this@toInsert.timezone, this@toInsert.allDay),
    end = this@toInsert.dtend?.toDateTimeTimeZone(this@toInsert.timezone, this@toInsert.allDay)
        ?: getDurationBasedEnd(),
    isAllDay = this@toInsert.allDay,
    type = getType(),
    recurrence = this@toInsert.rrule?.toPatternedRecurrence(
        start = this@toInsert.dtstart, timeZone = this@toInsert.timezone,
        isAllDay = this@toInsert.allDay, isUpdate = false,
    ),
    seriesMasterId = this@toInsert.originalSyncId,
    originalStart = this@toInsert.originalInstanceTime?.toStringMsRfc3339(
        this@toInsert.originalAllDay ?: false
    ),
    isCancelled = this@toInsert.status == AndroidEvent.Status.CANCELLED,
    subject = this@toInsert.title.orEmpty(),
    location = Event.Location(this@toInsert.location.orEmpty()),
    body = ItemBody(
        content = this@toInsert.description.orEmpty(), contentType = ItemBody.ContentType.html,
    ),
    showAs = this@toInsert.availability.toShowAs(),
    sensitivity = this@toInsert.accessLevel.toSensitivity(),
    attendees = attendees,
    isReminderOn = reminder != null,
    reminderMinutesBeforeStart = reminder,
    categories = categories,
    isOnlineMeeting = this@toInsert.isOnlineMeeting(),
)

/**
 * Requires `syncId` to be set, which means the event already exists remotely. A null id throws
 * from the `!!`.
 */
fun AndroidEvent.toUpdate(
    attendees: List<Event.Attendee>,
    reminder: Int?,
    categories: List<String>,
): EventUpdate {
    return EventUpdate(
        id = syncId!!,
        localId = localId,
        type = getType(),
        isCancelled = status == AndroidEvent.Status.CANCELLED,
    ).apply {
        start(dtstart.toDateTimeTimeZone(timezone, allDay))
        end(dtend?.toDateTimeTimeZone(timezone, allDay) ?: getDurationBasedEnd())
        isAllDay(allDay)
        type(type)
        recurrence(rrule?.toPatternedRecurrence(
            start = dtstart, timeZone = timezone, isAllDay = allDay, isUpdate = true,
        ))
        seriesMasterId(originalSyncId)
        originalStart(originalInstanceTime?.toStringMsRfc3339(originalAllDay ?: false))
        isCancelled(status == AndroidEvent.Status.CANCELLED)
        subject(title.orEmpty())
        location(Event.Location(location.orEmpty()))
        body(ItemBody(content = description.orEmpty(), contentType = ItemBody.ContentType.html))
        showAs(availability.toShowAs())
        sensitivity(accessLevel.toSensitivity())
        attendees(attendees)
        reminderMinutesBeforeStart(reminder)
        categories(categories)
        isOnlineMeeting(isOnlineMeeting())
    }
}

/**
 * Order matters here: an event with both an rrule and an `originalSyncId` is reported as a series
 * master, not as an exception.
 */
private fun AndroidEvent.getType(): Event.Type = when {
    rrule != null -> Event.Type.seriesMaster
    originalSyncId != null -> Event.Type.exception
    else -> Event.Type.singleInstance
}

/**
 * Adds the parsed duration to `dtstart` in the same timezone and all-day mode as the start. With
 * no duration the end equals the start. If the duration gives 3600000 ms, the end is one hour
 * after the start.
 */
private fun AndroidEvent.getDurationBasedEnd(): DateTimeTimeZone {
    val duration = duration?.toDurationMillis() ?: 0L
    return (dtstart + duration).toDateTimeTimeZone(timezone, allDay)
}

fun AndroidEvent.Availability.toShowAs() = when (this) {
    AndroidEvent.Availability.BUSY -> Event.ShowAs.busy
    AndroidEvent.Availability.FREE -> Event.ShowAs.free
    AndroidEvent.Availability.TENTATIVE -> Event.ShowAs.tentative
    AndroidEvent.Availability.OUT_OF_OFFICE -> Event.ShowAs.oof
    AndroidEvent.Availability.WORKING_ELSEWHERE -> Event.ShowAs.workingElsewhere
    AndroidEvent.Availability.UNKNOWN -> Event.ShowAs.unknown
}

/**
 * DEFAULT and PUBLIC both map to normal.
 */
private fun AndroidEvent.AccessLevel.toSensitivity() = when (this) {
    AndroidEvent.AccessLevel.DEFAULT -> Sensitivity.normal
    AndroidEvent.AccessLevel.CONFIDENTIAL -> Sensitivity.confidential
    AndroidEvent.AccessLevel.PRIVATE -> Sensitivity.private_
    AndroidEvent.AccessLevel.PUBLIC -> Sensitivity.normal
}

/**
 * A missing name falls back to the email, and a missing email becomes an empty string. The
 * response time is always null.
 */
fun AndroidAttendee.toAttendee() = Event.Attendee(
    emailAddress = EmailAddress(address = email.orEmpty(), name = name ?: email.orEmpty()),
    status = Event.ResponseStatus(response = getResponseType(), time = null),
    type = type.toAttendeeType(),
)

/**
 * Organizer status wins over any stored attendee status.
 */
private fun AndroidAttendee.getResponseType(): Event.ResponseType {
    if (relationship == AndroidAttendee.Relationship.ORGANIZER) {
        return Event.ResponseType.organizer
    }
    return when (status) {
        AndroidAttendee.AttendeeStatus.NONE -> Event.ResponseType.none
        AndroidAttendee.AttendeeStatus.ACCEPTED -> Event.ResponseType.accepted
        AndroidAttendee.AttendeeStatus.DECLINED -> Event.ResponseType.declined
        AndroidAttendee.AttendeeStatus.INVITED -> Event.ResponseType.notResponded
        AndroidAttendee.AttendeeStatus.TENTATIVE -> Event.ResponseType.tentativelyAccepted
    }
}

/**
 * NONE is sent as optional, the same as OPTIONAL.
 */
private fun AndroidAttendee.AttendeeType.toAttendeeType() = when (this) {
    AndroidAttendee.AttendeeType.NONE -> Event.AttendeeType.optional
    AndroidAttendee.AttendeeType.REQUIRED -> Event.AttendeeType.required
    AndroidAttendee.AttendeeType.OPTIONAL -> Event.AttendeeType.optional
    AndroidAttendee.AttendeeType.RESOURCE -> Event.AttendeeType.resource
}

/**
 * Only an exact match of `syncData3` to this literal marks the event as an online meeting. Null or
 * any other value gives false.
 */
private fun AndroidEvent.isOnlineMeeting() = this.syncData3 == "teamsForBusiness"
