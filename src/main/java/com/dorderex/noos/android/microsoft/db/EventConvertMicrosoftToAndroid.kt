/*
 * Derives the values an Android calendar row needs from a Microsoft event: epoch-millisecond
 * times, time zones, recurrence fields, status, availability, access level, attendee and reminder
 * fields. Times go through toMillis, using the event's zone converted by toStandardTimeZone, or
 * UTC where only a difference or an instance key matters. A recurring event gets a duration and
 * RRULE instead of an end time. Many properties use !!, so reading them throws when start, end,
 * their zones or isAllDay is missing.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.AndroidAttendee
import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.android.db.AndroidReminder
import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.Sensitivity

/////////////////////////////////////////////////////////////////////////////////////////////////
// Event
/////////////////////////////////////////////////////////////////////////////////////////////////

val Event.startMillis get() = start!!.toMillis(start!!.timeZone!!.toStandardTimeZone(), isAllDay!!)
/**
 * Null whenever recurrence is set, because the length of each occurrence is carried by duration
 * instead.
 */
val Event.endMillis get() = if (recurrence == null) end!!.toMillis(end!!.timeZone!!.toStandardTimeZone(), isAllDay!!) else null
/**
 * All-day events are pinned to UTC; otherwise originalStartTimeZone must be present or !! throws.
 */
val Event.timeZone get() = if (isAllDay == true) "UTC" else originalStartTimeZone!!.toStandardTimeZone()
/**
 * Null for all-day events and when the end zone equals the start zone, so only a differing end
 * zone is reported.
 */
val Event.endTimeZone get() = when {
  isAllDay == true -> null
  else -> originalEndTimeZone?.takeIf { originalStartTimeZone != originalEndTimeZone }?.toStandardTimeZone()
}

/**
 * Null when originalStart is absent; values for events that are not all-day are read in UTC.
 */
val Event.originalStartMillis
  get() = originalStart?.toMillis("UTC", isAllDay ?: false).let {
    // all day exceptions use the start of the event itself
    if (it != null && isAllDay == true) startMillis else it
  }

val Event.duration
  get() = recurrence?.let {
    // Both ends are read in UTC, so only their difference matters: 10:00 to 11:30 gives 5,400,000
    // ms and then "P5400S". Null for events without recurrence.
    val millis = end!!.toMillis("UTC", isAllDay ?: false) - start!!.toMillis("UTC", isAllDay ?: false)
    "P${millis / 1000}S"
  }

val Event.rrule get() = recurrence?.toRrule(isAllDay ?: false)
/**
 * These three are always null, so no exception dates or extra dates are produced here.
 */
val Event.exdate: String? get() = null
val Event.exrule: String? get() = null
val Event.rdate: String? get() = null

/**
 * Only isCancelled == true gives CANCELLED; false or null both give CONFIRMED.
 */
val Event.status get() = if (isCancelled == true) AndroidEvent.Status.CANCELLED else AndroidEvent.Status.CONFIRMED

fun Event.ShowAs.toAvailability(): AndroidEvent.Availability = when (this) {
  Event.ShowAs.free -> AndroidEvent.Availability.FREE
  Event.ShowAs.tentative -> AndroidEvent.Availability.TENTATIVE
  Event.ShowAs.busy -> AndroidEvent.Availability.BUSY
  Event.ShowAs.oof -> AndroidEvent.Availability.OUT_OF_OFFICE
  Event.ShowAs.workingElsewhere -> AndroidEvent.Availability.WORKING_ELSEWHERE
  Event.ShowAs.unknown -> AndroidEvent.Availability.UNKNOWN
}

/**
 * personal and private_ both become PRIVATE, so that distinction is lost in the conversion.
 */
fun Sensitivity.toAccessLevel(): AndroidEvent.AccessLevel = when (this) {
  Sensitivity.normal -> AndroidEvent.AccessLevel.DEFAULT
  Sensitivity.personal -> AndroidEvent.AccessLevel.PRIVATE
  Sensitivity.private_ -> AndroidEvent.AccessLevel.PRIVATE
  Sensitivity.confidential -> AndroidEvent.AccessLevel.CONFIDENTIAL
}

/////////////////////////////////////////////////////////////////////////////////////////////////
// Attendee
/////////////////////////////////////////////////////////////////////////////////////////////////

val Event.Attendee.relationship get() = when (status.response!!) {
  // Only an organizer response marks the organizer; a null response throws through !!.
  Event.ResponseType.organizer -> AndroidAttendee.Relationship.ORGANIZER
  else -> AndroidAttendee.Relationship.ATTENDEE
}

fun Event.ResponseStatus.toAttendeeStatus(): AndroidAttendee.AttendeeStatus = when (this.response) {
  // The organizer counts as having accepted.
  Event.ResponseType.organizer -> AndroidAttendee.AttendeeStatus.ACCEPTED
  Event.ResponseType.none -> AndroidAttendee.AttendeeStatus.NONE
  Event.ResponseType.tentativelyAccepted -> AndroidAttendee.AttendeeStatus.TENTATIVE
  Event.ResponseType.accepted -> AndroidAttendee.AttendeeStatus.ACCEPTED
  Event.ResponseType.declined -> AndroidAttendee.AttendeeStatus.DECLINED
  // An attendee who has not responded is reported as still invited.
  Event.ResponseType.notResponded -> AndroidAttendee.AttendeeStatus.INVITED
}

fun Event.AttendeeType.toAttendeeType(): AndroidAttendee.AttendeeType = when (this) {
  Event.AttendeeType.required -> AndroidAttendee.AttendeeType.REQUIRED
  Event.AttendeeType.optional -> AndroidAttendee.AttendeeType.OPTIONAL
  Event.AttendeeType.resource -> AndroidAttendee.AttendeeType.RESOURCE
}

/////////////////////////////////////////////////////////////////////////////////////////////////
// Reminder
/////////////////////////////////////////////////////////////////////////////////////////////////

val Event.reminderMethod get() = if (isReminderOn) AndroidReminder.ReminderMethod.ALERT else null
