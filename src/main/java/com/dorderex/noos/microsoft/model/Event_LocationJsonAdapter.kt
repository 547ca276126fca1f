/*
 * Converts Event.Location to and from a JSON object holding the single required key displayName,
 * which is read and written through a String adapter from Moshi. Unknown keys are skipped on read,
 * a null or absent displayName fails, and writing a null Location throws instead of emitting null.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * class Event.Location
 * ```
 */
internal class Event_LocationJsonAdapter(moshi: Moshi) : JsonAdapter<Event.Location>() {

  private val options: JsonReader.Options = JsonReader.Options.of(
      "displayName")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "displayName")

  /**
   * The capacity of 36 matches the result length: 21 prefix characters, 14 for Event.Location and
   * one parenthesis.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("Event.Location").append(')')
  }

  override fun fromJson(reader: JsonReader): Event.Location {
    var displayName: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "displayName", "displayName", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Event.Location(
        displayName = displayName ?: throw Util.missingProperty("displayName", "displayName",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Event.Location?) {
    // Nullable values must go through nullSafe(), which wraps this adapter so that it never
    // receives null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("displayName")
    stringAdapter.toJson(writer, value_.displayName)
    writer.endObject()
  }
}
