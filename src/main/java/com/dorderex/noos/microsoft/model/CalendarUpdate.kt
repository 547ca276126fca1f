/*
 * Collects only the calendar fields to change, in a map keyed by JSON name, and writes that map
 * through an adapter the caller supplies, with nulls serialized.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

@JsonClass(generateAdapter = false)
data class CalendarUpdate internal constructor(
    val id: String,
    private val map: MutableMap<String, Any> = mutableMapOf(),
) {
    fun name(name: String) = map.put("name", name)
    /**
     * color and hexColor exclude each other: setting one removes the other, so the map never holds
     * both.
     */
    fun color(color: CalendarColor) {
        map.remove("hexColor")
        map.put("color", color)
    }
    fun hexColor(hexColor: String) {
        map.remove("color")
        map.put("hexColor", hexColor)
    }

    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Any>) {
        delegate.serializeNulls().toJson(writer, map)
    }
}
