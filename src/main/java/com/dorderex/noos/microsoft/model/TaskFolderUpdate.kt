/*
 * Collects the changed fields of a folder in a map. toJson writes only those entries, and
 * serializeNulls keeps null values in the output. id is not part of the JSON.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

@JsonClass(generateAdapter = false)
data class TaskFolderUpdate(val id: String, private val map: MutableMap<String, Any?> = mutableMapOf()) {

    /**
     * Returns the previous name stored in the map, or null if none was set.
     */
    fun name(name: String) = map.put("name", name)

    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<@JvmSuppressWildcards Map<String, Any?>>) {
        delegate.serializeNulls().toJson(writer, map)
    }
}
