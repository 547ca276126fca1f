/*
 * Converts CalendarInsertResponse to and from JSON through Moshi, handling one required string
 * field, id. Reading walks the object once, matching names against options and skipping every
 * other name together with its value. An explicit null id throws unexpectedNull, and an absent id
 * throws missingProperty. Writing rejects a null value and emits only the id.
 */
package com.dorderex.noos.google.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CalendarInsertResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CalendarInsertResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("CalendarInsertResponse").append(')') }

  public override fun fromJson(reader: JsonReader): CalendarInsertResponse {
    var id: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index into options, 0 for id, or -1 for a name that is not listed.
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CalendarInsertResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CalendarInsertResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.endObject()
  }
}
