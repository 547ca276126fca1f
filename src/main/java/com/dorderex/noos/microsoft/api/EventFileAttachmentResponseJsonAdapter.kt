/*
 * Converts an EventFileAttachmentResponse to and from a JSON object whose "value" holds a list of
 * FileAttachment. fromJson reads that list with an adapter fetched from Moshi at construction,
 * skips and discards any other name and value, then builds the response; toJson writes only the
 * list.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.FileAttachment
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventFileAttachmentResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EventFileAttachmentResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value")

  private val listOfFileAttachmentAdapter: JsonAdapter<List<FileAttachment>> =
    moshi.adapter<List<FileAttachment>>(Types.newParameterizedType(List::class.java,
      FileAttachment::class.java), setOf(), "value")

  /**
   * 49 is 21 prefix characters, 27 for the class name and one parenthesis.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("EventFileAttachmentResponse").append(')') }

  override fun fromJson(reader: JsonReader): EventFileAttachmentResponse {
    var value_: List<FileAttachment>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null here throws immediately rather than waiting for the missing-property
          // check.
          value_ = listOfFileAttachmentAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("value__", "value", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"other":1}, value_ stays null and missingProperty throws.
    return EventFileAttachmentResponse(
        value = value_ ?: throw Util.missingProperty("value__", "value", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: EventFileAttachmentResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    listOfFileAttachmentAdapter.toJson(writer, value_.value)
    writer.endObject()
  }
}
