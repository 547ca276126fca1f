package com.dorderex.noos.google.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * The Google adapters no class generates: the partial-update bodies CalendarUpdate and EventUpdate
 * (written through their own toJson, so only the fields that were set go out) and the color
 * palettes, which Google sends as an object keyed by color id (read through Color.fromJson). Add
 * it to the Moshi.Builder before moshi-kotlin's KotlinJsonAdapterFactory.
 */
object GoogleJsonAdapterFactory : JsonAdapter.Factory {
    private val colorList: Type = Types.newParameterizedType(List::class.java, Color::class.java)

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        if (Types.equals(type, colorList)) {
            return object : JsonAdapter<List<Color>>() {
                override fun fromJson(reader: JsonReader): List<Color> = Color.fromJson(reader)
                override fun toJson(writer: JsonWriter, value: List<Color>?) =
                    throw UnsupportedOperationException("colors are only read")
            }.nullSafe()
        }
        return when (Types.getRawType(type)) {
            CalendarUpdate::class.java -> {
                val map = moshi.adapter<Map<String, Any?>>(
                    Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
                )
                writeOnly<CalendarUpdate> { writer, value -> value.toJson(writer, map) }
            }
            EventUpdate::class.java -> {
                val any = moshi.adapter(Any::class.java)
                writeOnly<EventUpdate> { writer, value -> value.toJson(writer, any) }
            }
            else -> null
        }
    }

    private fun <T> writeOnly(write: (JsonWriter, T) -> Unit): JsonAdapter<T> = object : JsonAdapter<T>() {
        override fun fromJson(reader: JsonReader): T = throw UnsupportedOperationException("update bodies are write-only")
        override fun toJson(writer: JsonWriter, value: T?) = write(writer, value!!)
    }.nullSafe()
}
