/*
 * Collects a partial change set for one event, identified by id and etag, in a map keyed by JSON
 * field name. Each setter records one field, so only the fields a caller touched end up in the
 * map. toJson writes that map through a delegate adapter. Equality and hashing cover id, etag and
 * the recorded changes together.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

/**
 * With generateAdapter set to false, Moshi codegen produces no adapter for this class, and the map
 * is written by toJson instead.
 */
@JsonClass(generateAdapter = false)
public class EventUpdate internal constructor(
    val id: String,
    private val etag: String?,
    private val map: MutableMap<String, Any?> = mutableMapOf()
) {
    /**
     * Each setter returns the value previously stored under its key, or null if there was none, as
     * map.put does. Passing null to a nullable setter still adds the key, with a null value.
     */
    public fun start(value: Event.DateTime?): Any? = map.put("start", value)
    public fun end(value: Event.DateTime?): Any? = map.put("end", value)
    public fun endTimeUnspecified(value: Boolean): Any? = map.put("endTimeUnspecified", value)

    public fun recurrence(value: List<*>?): Any? = map.put("recurrence", value)
    public fun recurringEventId(value: String?): Any? = map.put("recurringEventId", value)
    public fun originalStartTime(value: Event.DateTime?): Any? = map.put("originalStartTime", value)

    public fun status(value: Event.Status): Any? = map.put("status", value)

    public fun summary(value: String?): Any? = map.put("summary", value)
    public fun description(value: String?): Any? = map.put("description", value)
    public fun location(value: String?): Any? = map.put("location", value)
    public fun colorId(value: String?): Any? = map.put("colorId", value)
    public fun transparency(value: Event.Transparency): Any? = map.put("transparency", value)
    public fun visibility(value: Event.Visibility): Any? = map.put("visibility", value)

    public fun guestsCanModify(value: Boolean): Any? = map.put("guestsCanModify", value)
    public fun guestsCanInviteOthers(value: Boolean): Any? = map.put("guestsCanInviteOthers", value)
    public fun guestsCanSeeOtherGuests(value: Boolean): Any? = map.put("guestsCanSeeOtherGuests", value)
    public fun attendees(value: List<*>): Any? = map.put("attendees", value)
    public fun reminders(value: Event.Reminders): Any? = map.put("reminders", value)

    // Writes only the changed fields, keeping explicit nulls.
    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Any>) {
        // id and etag are held outside the map, so they never appear in this output.
        delegate.serializeNulls().toJson(writer, map)
    }

    /**
     * Two updates are equal only when they target the same id and etag and have recorded the same
     * keys with equal values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventUpdate) return false
        if (id != other.id) return false
        if (etag != other.etag) return false
        if (map != other.map) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (etag?.hashCode() ?: 0)
        result = 31 * result + map.hashCode()
        return result
    }

    override fun toString(): String =
        "EventUpdate(id=$id, etag=$etag, map=$map)"
}
