/*
 * Converts an EventAttachmentsResponse to and from a JSON object holding a "value" list of
 * ReferenceAttachment. fromJson decodes that list through an adapter fetched from Moshi at
 * construction, skips any other name, and builds the response after endObject; toJson writes the
 * list under the same name.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventAttachmentsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EventAttachmentsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value")

  private val listOfReferenceAttachmentAdapter:
      JsonAdapter<List<ReferenceAttachment>> =
      moshi.adapter<List<ReferenceAttachment>>(Types.newParameterizedType(List::class.java,
      ReferenceAttachment::class.java), setOf(), "value")

  /**
   * 46 is 21 prefix characters, 24 for the class name and one closing parenthesis, so the builder
   * needs no resize.
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("EventAttachmentsResponse").append(')') }

  override fun fromJson(reader: JsonReader): EventAttachmentsResponse {
    var value_: List<ReferenceAttachment>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          value_ = listOfReferenceAttachmentAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("value__", "value", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The result is only built when "value" was present and non-null; otherwise one of the two
    // Util errors is thrown.
    return EventAttachmentsResponse(
        value = value_ ?: throw Util.missingProperty("value__", "value", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: EventAttachmentsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    listOfReferenceAttachmentAdapter.toJson(writer, value_.value)
    writer.endObject()
  }
}
