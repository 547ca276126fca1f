/*
 * Collects only the calendar fields a caller sets into map and writes exactly that map as JSON.
 * Unset fields are left out, fields set to null are written as explicit nulls, and id and etag are
 * held but not written.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

@JsonClass(generateAdapter = false)
data class CalendarUpdate constructor(
    val id: String?,
    private val etag: String?,
    private val map: MutableMap<String, Any?> = mutableMapOf()
) {

    fun summaryOverride(value: String?) = map.put("summaryOverride", value)
    fun colorId(value: String?) = map.put("colorId", value)
    fun backgroundColor(value: String?) = map.put("backgroundColor", value)

    /**
     * Returns false both when the key was never set and when it was set to null.
     */
    fun hasBackgroundColor(): Boolean = map["backgroundColor"] != null

    // Writes the map including entries whose value is null.
    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Map<String, Any?>>) {
        delegate
            .serializeNulls()
            .toJson(writer, map)
    }

}
