/*
 * Carries the fields of an event to be inserted as a Moshi-serializable value, reusing the nested
 * types of Event for times, status and attendees.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter skips localId because it is transient, so it never reaches the JSON
 * and must keep its default of 0.
 */
@JsonClass(generateAdapter = true)
data class EventInsert(
    @Transient val localId: Long = 0,
    val start: Event.DateTime?,
    val end: Event.DateTime?,
    val endTimeUnspecified: Boolean,
    val recurrence: List<String>?,
    val recurringEventId: String?,
    val originalStartTime: Event.DateTime?,
    val status: Event.Status,
    val summary: String?,
    val description: String?,
    val location: String?,
    val colorId: String?,
    val transparency: Event.Transparency,
    val visibility: Event.Visibility,
    val guestsCanModify: Boolean,
    val guestsCanInviteOthers: Boolean,
    val guestsCanSeeOtherGuests: Boolean,
    val attendees: List<Event.Attendee>,
    val reminders: Event.Reminders,
    val attachments: List<Event.Attachment>
)
