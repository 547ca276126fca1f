package com.dorderex.noos.microsoft.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A Graph event as listed, created or updated. Entries of a delta page that were removed carry
 * only id and removed, so everything else is nullable or has a default. No adapter is committed
 * for this class: Moshi reads it through the reflective KotlinJsonAdapterFactory.
 */
@JsonClass(generateAdapter = true)
data class Event(
    val id: String,
    val changeKey: String? = null,
    val type: Type? = null,
    @Json(name = "@removed") val removed: RemovedReason? = null,
    val seriesMasterId: String? = null,
    /** Set after the fact from a separate request when a listed exception lacks it. */
    var originalStart: String? = null,
    val recurrence: PatternedRecurrence? = null,
    val start: DateTimeTimeZone? = null,
    val end: DateTimeTimeZone? = null,
    val isAllDay: Boolean? = null,
    val originalStartTimeZone: String? = null,
    val originalEndTimeZone: String? = null,
    val subject: String? = null,
    val body: ItemBody? = null,
    val location: Location? = null,
    val organizer: Recipient? = null,
    val attendees: List<Attendee> = emptyList(),
    val categories: List<String> = emptyList(),
    val sensitivity: Sensitivity? = null,
    val showAs: ShowAs? = null,
    val isReminderOn: Boolean = false,
    val reminderMinutesBeforeStart: Int? = null,
    val hasAttachments: Boolean = false,
    val isCancelled: Boolean? = null,
) {
    @JsonClass(generateAdapter = false)
    enum class Type { singleInstance, occurrence, exception, seriesMaster }

    @JsonClass(generateAdapter = false)
    enum class ShowAs { free, tentative, busy, oof, workingElsewhere, unknown }

    @JsonClass(generateAdapter = false)
    enum class ResponseType { none, organizer, tentativelyAccepted, accepted, declined, notResponded }

    @JsonClass(generateAdapter = false)
    enum class AttendeeType { required, optional, resource }

    @JsonClass(generateAdapter = true)
    data class Attendee(
        val emailAddress: EmailAddress,
        val status: ResponseStatus,
        val type: AttendeeType,
    )

    @JsonClass(generateAdapter = true)
    data class ResponseStatus(val response: ResponseType, val time: String?)

    @JsonClass(generateAdapter = true)
    data class Location(val displayName: String)

    @JsonClass(generateAdapter = true)
    data class Recipient(val emailAddress: EmailAddress)

    /** The "@removed" marker of a delta page entry, e.g. {"reason": "deleted"}. */
    @JsonClass(generateAdapter = true)
    data class RemovedReason(val reason: String)
}
