/*
 * Converts an EventExceptionResponse to and from a JSON object with two required strings, "id" and
 * "originalStart". fromJson fills local nullable copies as names appear, in any order, skips
 * unknown names, and checks both after endObject; toJson writes them in fixed order.
 */
package com.dorderex.noos.microsoft.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EventExceptionResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EventExceptionResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "originalStart")

  /**
   * One String adapter serves both fields because they share a type.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "id")

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("EventExceptionResponse").append(')') }

  override fun fromJson(reader: JsonReader): EventExceptionResponse {
    var id: String? = null
    var originalStart: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          // A JSON null for either field throws at once through unexpectedNull, before the object
          // is finished.
          originalStart = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("originalStart",
              "originalStart", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"id":"a"} alone, originalStart is still null here, so missingProperty throws for it.
    return EventExceptionResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        originalStart = originalStart ?: throw Util.missingProperty("originalStart", "originalStart",
            reader)
    )
  }

  /**
   * Output never writes a null field, since both properties are non-null strings.
   */
  override fun toJson(writer: JsonWriter, value_: EventExceptionResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("originalStart")
    stringAdapter.toJson(writer, value_.originalStart)
    writer.endObject()
  }
}
