/*
 * Converts a local attendee row into the remote event attendee model, deriving the organizer,
 * optional and resource flags from the relationship and type enums and mapping the local status to
 * a response value.
 */
package com.dorderex.noos.android.google.db

import com.dorderex.noos.android.db.AndroidAttendee
import com.dorderex.noos.google.model.Event

fun AndroidAttendee.toAttendee() = Event.Attendee(
        null,
        email = email,
        displayName = name,
        responseStatus = status.toResponse(),
        organizer = relationship == AndroidAttendee.Relationship.ORGANIZER,
        optional = type == AndroidAttendee.AttendeeType.OPTIONAL,
        resource = type == AndroidAttendee.AttendeeType.RESOURCE)

fun AndroidAttendee.AttendeeStatus.toResponse(): Event.Response = when(this) {
    AndroidAttendee.AttendeeStatus.NONE -> Event.Response.NEEDS_ACTION
    AndroidAttendee.AttendeeStatus.ACCEPTED -> Event.Response.ACCEPTED
    AndroidAttendee.AttendeeStatus.DECLINED -> Event.Response.DECLINED
    // INVITED and NONE both become NEEDS_ACTION, so the difference between them is not kept after
    // conversion.
    AndroidAttendee.AttendeeStatus.INVITED -> Event.Response.NEEDS_ACTION
    AndroidAttendee.AttendeeStatus.TENTATIVE -> Event.Response.TENTATIVE
}
