/*
 * Models a Google Calendar event for Moshi, with its attendees, attachments, times and reminders
 * as nested data classes. Each enum constant is spelled in JSON by its @Json name, so a constant
 * such as NEEDS_ACTION stands for the string needsAction. A missing key takes the parameter's
 * default, and a non-null parameter without a default must be present.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A Google Calendar event. Cancelled entries of an incremental list carry little more than id and
 * status, so everything else is nullable or has the API's default. Read through the reflective
 * KotlinJsonAdapterFactory (no adapter is committed for this class itself).
 */
@JsonClass(generateAdapter = true)
data class Event(
    val id: String,
    val etag: String? = null,
    val status: Status = Status.CONFIRMED,
    val recurringEventId: String? = null,
    val originalStartTime: DateTime? = null,
    val start: DateTime? = null,
    val end: DateTime? = null,
    val endTimeUnspecified: Boolean = false,
    val recurrence: List<String>? = null,
    val summary: String? = null,
    val description: String? = null,
    val location: String? = null,
    val colorId: String? = null,
    val transparency: Transparency = Transparency.OPAQUE,
    val visibility: Visibility = Visibility.DEFAULT,
    val guestsCanModify: Boolean = false,
    val guestsCanInviteOthers: Boolean = true,
    val guestsCanSeeOtherGuests: Boolean = true,
    val attendees: List<Attendee> = emptyList(),
    val reminders: Reminders? = null,
    val attachments: List<Attachment> = emptyList(),
) {
    /** Parameter order as Event_AttendeeJsonAdapter builds it. */
    @JsonClass(generateAdapter = true)
    data class Attendee(
        val id: String?,
        val email: String?,
        val displayName: String?,
        val responseStatus: Response,
        val comment: String? = null,
        val additionalGuests: Int = 0,
        val optional: Boolean = false,
        val organizer: Boolean = false,
        val resource: Boolean = false,
        val self: Boolean = false,
    )

    /**
     * fileUrl and title are non-null and have no default, so an attachment lacking either makes
     * the event fail to read.
     */
    @JsonClass(generateAdapter = true)
    data class Attachment(
        val fileId: String?,
        val fileUrl: String,
        val iconLink: String?,
        val mimeType: String?,
        val title: String,
    )

    /** date for all-day events, dateTime (RFC 3339) otherwise. */
    @JsonClass(generateAdapter = true)
    data class DateTime(val date: String?, val dateTime: String?, val timeZone: String?)

    /**
     * Both fields are required, so an override without minutes or method can't be read.
     */
    @JsonClass(generateAdapter = true)
    data class Reminder(val minutes: Int, val method: ReminderMethod)

    /**
     * useDefault has no default and must be sent; overrides is empty when the key is left out.
     */
    @JsonClass(generateAdapter = true)
    data class Reminders(val useDefault: Boolean, val overrides: List<Reminder> = emptyList())

    /**
     * Attendee.responseStatus has no default, so each attendee needs this key, and a string other
     * than the four names below makes reading fail.
     */
    @JsonClass(generateAdapter = false)
    enum class Response {
        @Json(name = "needsAction") NEEDS_ACTION,
        @Json(name = "accepted") ACCEPTED,
        @Json(name = "declined") DECLINED,
        @Json(name = "tentative") TENTATIVE,
    }

    @JsonClass(generateAdapter = false)
    enum class ReminderMethod {
        @Json(name = "popup") POPUP,
        @Json(name = "email") EMAIL,
        @Json(name = "sms") SMS,
    }

    /**
     * Event uses CONFIRMED when the status key is missing.
     */
    @JsonClass(generateAdapter = false)
    enum class Status {
        @Json(name = "confirmed") CONFIRMED,
        @Json(name = "tentative") TENTATIVE,
        @Json(name = "cancelled") CANCELLED,
    }

    /**
     * Event uses OPAQUE when transparency is absent.
     */
    @JsonClass(generateAdapter = false)
    enum class Transparency {
        @Json(name = "opaque") OPAQUE,
        @Json(name = "transparent") TRANSPARENT,
    }

    /**
     * Event uses DEFAULT when visibility is absent.
     */
    @JsonClass(generateAdapter = false)
    enum class Visibility {
        @Json(name = "default") DEFAULT,
        @Json(name = "public") PUBLIC,
        @Json(name = "private") PRIVATE,
        @Json(name = "confidential") CONFIDENTIAL,
    }
}
