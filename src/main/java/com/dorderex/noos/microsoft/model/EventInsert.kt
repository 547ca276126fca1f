package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A new event as posted to Graph. localId stays out of JSON; it tells the uploader which local row
 * to rewrite with the server's copy.
 */
@JsonClass(generateAdapter = true)
data class EventInsert(
    @Transient val localId: Long? = null,
    val type: Event.Type,
    val isCancelled: Boolean,
    val start: DateTimeTimeZone,
    val end: DateTimeTimeZone,
    val isAllDay: Boolean,
    val recurrence: PatternedRecurrence?,
    val seriesMasterId: String?,
    val originalStart: String?,
    val subject: String,
    val location: Event.Location,
    val body: ItemBody,
    val showAs: Event.ShowAs,
    val sensitivity: Sensitivity,
    val attendees: List<Event.Attendee>,
    val categories: List<String>,
    val isReminderOn: Boolean,
    val reminderMinutesBeforeStart: Int?,
    val isOnlineMeeting: Boolean,
) {
    /**
     * The same fields as a partial update of the remote event remoteId, used when a new local
     * exception replaces an occurrence the server already has.
     */
    fun toUpdate(remoteId: String) = EventUpdate(
        id = remoteId,
        localId = localId,
        type = type,
        isCancelled = isCancelled,
    ).also {
        it.start(start)
        it.end(end)
        it.isAllDay(isAllDay)
        it.type(type)
        it.recurrence(recurrence)
        it.seriesMasterId(seriesMasterId)
        it.originalStart(originalStart)
        it.isCancelled(isCancelled)
        it.subject(subject)
        it.location(location)
        it.body(body)
        it.showAs(showAs)
        it.sensitivity(sensitivity)
        it.attendees(attendees)
        it.reminderMinutesBeforeStart(if (isReminderOn) reminderMinutesBeforeStart else null)
        it.categories(categories)
        it.isOnlineMeeting(isOnlineMeeting)
    }
}
