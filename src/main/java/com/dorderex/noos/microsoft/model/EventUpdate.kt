/*
 * Accumulates a partial update for a calendar event: each setter stores one value under its JSON
 * key in a private, insertion-ordered map, and toJson later emits exactly those entries through a
 * delegate adapter supplied by the caller. The constructor's id, localId, type and isCancelled are
 * not written by toJson, so type and isCancelled reach the output only when their setters are
 * called. Calling a setter twice replaces the value but keeps the key's first position.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

@JsonClass(generateAdapter = false)
data class EventUpdate(
    val id: String,
    val localId: Long? = null,
    val type: Event.Type,
    val isCancelled: Boolean,
    private val map: MutableMap<String, Any?> = mutableMapOf(),
) {

    fun start(start: DateTimeTimeZone) = map.put("start", start)
    fun end(end: DateTimeTimeZone) = map.put("end", end)
    fun isAllDay(isAllDay: Boolean) = map.put("isAllDay", isAllDay)
    fun type(type: Event.Type) = map.put("type", type)

    fun recurrence(recurrence: PatternedRecurrence?) = map.put("recurrence", recurrence)
    fun seriesMasterId(seriesMasterId: String?) = map.put("seriesMasterId", seriesMasterId)
    fun originalStart(originalStart: String?) = map.put("originalStart", originalStart)

    fun isCancelled(isCancelled: Boolean) = map.put("isCancelled", isCancelled)
    fun subject(subject: String) = map.put("subject", subject)
    fun location(location: Event.Location) = map.put("location", location)
    fun body(body: ItemBody) = map.put("body", body)
    fun showAs(showAs: Event.ShowAs) = map.put("showAs", showAs)
    fun sensitivity(sensitivity: Sensitivity) = map.put("sensitivity", sensitivity)
    fun attendees(attendees: List<Event.Attendee>) = map.put("attendees", attendees)
    /**
     * A null argument turns the reminder off and still writes 0 minutes: for example, 15 gives
     * isReminderOn true and 15, while null gives false and 0.
     */
    fun reminderMinutesBeforeStart(reminderMinutesBeforeStart: Int?) = when {
        reminderMinutesBeforeStart != null -> {
            map.set("isReminderOn", true)
            map.set("reminderMinutesBeforeStart", reminderMinutesBeforeStart)
        }
        else -> {
            map.set("isReminderOn", false)
            map.set("reminderMinutesBeforeStart", 0)
        }
    }
    fun categories(categories: List<String>) = map.put("categories", categories)
    fun isOnlineMeeting(isOnlineMeeting: Boolean?) = map.put("isOnlineMeeting", isOnlineMeeting)

    // Writes only the fields that were set; explicitly set nulls are always written.
    internal fun toJson(
        writer: JsonWriter,
        delegate: JsonAdapter<Any?>,
    ) {
        val serializeNulls = writer.serializeNulls
        writer.beginObject()
        for ((key, value) in map) {
            writer.name(key)
            if (value != null) {
                delegate.toJson(writer, value)
            } else {
                // Forcing serializeNulls makes the null appear even on a writer that drops nulls;
                // the saved setting is restored right after.
                writer.serializeNulls = true
                writer.nullValue()
                writer.serializeNulls = serializeNulls
            }
        }
        writer.endObject()
    }
}
