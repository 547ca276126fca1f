/*
 * Collects only the category fields set so far in a map, then writes that map as a JSON object,
 * without the id.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

@JsonClass(generateAdapter = false)
data class CategoryUpdate(
        val id: String,
        private val map: MutableMap<String, Any?> = mutableMapOf()
    ) {
        fun color(color: CategoryColor) = map.put("color", color)

        internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Any>) {
            // serializeNulls writes null entries as explicit JSON nulls rather than dropping them.
            delegate.serializeNulls().toJson(writer, map)
        }
    }
