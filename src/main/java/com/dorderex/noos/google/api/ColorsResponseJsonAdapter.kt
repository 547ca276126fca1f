/*
 * Converts between JSON objects and ColorsResponse using Moshi's streaming reader and writer.
 * fromJson collects each of the three known fields into a local nullable and skips unknown names.
 * It builds the object only after the JSON object closes. toJson writes the fields back in a fixed
 * order. Field values are delegated to a String adapter and one shared List<Color> adapter, both
 * obtained from Moshi at construction.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Color
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ColorsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ColorsResponse>() {
  /**
   * The name order fixes the indices selectName returns: updated is 0, calendar 1 and event 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("updated", "calendar",
      "event")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "updated")
  /**
   * Reused for both calendar and event, since they share a type.
   */
  private val listOfColorAdapter: JsonAdapter<List<Color>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Color::class.java), emptySet(), "calendar")

  override fun toString(): String = "GeneratedJsonAdapter(ColorsResponse)"

  override fun fromJson(reader: JsonReader): ColorsResponse {
    var updated: String? = null
    var calendar: List<Color>? = null
    var event: List<Color>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and a JSON null for any field throws at once
      // instead of being stored.
      when (reader.selectName(options)) {
        0 -> updated = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updated",
            "updated", reader)
        1 -> calendar = listOfColorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("calendar",
            "calendar", reader)
        2 -> event = listOfColorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
            "event", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Fields absent from the JSON are reported as missing here, after the whole object has been
    // consumed.
    return ColorsResponse(
        updated = updated ?: throw Util.missingProperty("updated", "updated", reader),
        calendar = calendar ?: throw Util.missingProperty("calendar", "calendar", reader),
        event = event ?: throw Util.missingProperty("event", "event", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ColorsResponse?) {
    // Nulls are rejected, so callers must wrap the adapter with nullSafe to write nullable values.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("updated")
    stringAdapter.toJson(writer, value_.updated)
    writer.name("calendar")
    listOfColorAdapter.toJson(writer, value_.calendar)
    writer.name("event")
    listOfColorAdapter.toJson(writer, value_.event)
    writer.endObject()
  }
}
