/*
 * Parses a JSON object whose keys are color ids and whose values are objects holding background
 * and foreground strings. The result is a list of Color in the order the ids appear.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader

@JsonClass(generateAdapter = false)
data class Color(
    val id: String,
    val background: String,
    private val foreground: String
) {
    companion object {
        fun fromJson(reader: JsonReader): List<Color> {
            val result = mutableListOf<Color>()
            reader.beginObject()
            while (reader.hasNext()) {
                val id = reader.nextName()
                reader.beginObject()
                var background: String? = null
                var foreground: String? = null
                while (reader.hasNext()) {
                    when (val name = reader.nextName()) {
                        "background" -> background = reader.nextString()
                        "foreground" -> foreground = reader.nextString()
                        else -> throw JsonDataException("Unknown name $name")
                    }
                }
                reader.endObject()
                // A missing background or foreground makes the non-null assertion throw a
                // NullPointerException.
                result.add(Color(id, background!!, foreground!!))
            }
            reader.endObject()
            return result
        }
    }
}
