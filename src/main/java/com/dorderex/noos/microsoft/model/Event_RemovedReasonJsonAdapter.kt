/*
 * Converts Event.RemovedReason to and from a JSON object with one required string key, reason.
 * Reading skips any other key, rejects a null reason at once and rejects an absent one after the
 * object closes. Writing always emits reason and throws on a null RemovedReason.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * class Event.RemovedReason
 * ```
 */
internal class Event_RemovedReasonJsonAdapter(moshi: Moshi) : JsonAdapter<Event.RemovedReason>() {

  private val options: JsonReader.Options = JsonReader.Options.of(
      "reason")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "reason")

  /**
   * The capacity of 41 is exact: 21 prefix characters, 19 for Event.RemovedReason and one
   * parenthesis.
   */
  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("Event.RemovedReason").append(')')
  }

  override fun fromJson(reader: JsonReader): Event.RemovedReason {
    var reason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Options holds one name, so selectName yields 0 for reason and -1 for anything else.
      when (reader.selectName(options)) {
        0 -> reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "reason", "reason", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Event.RemovedReason(
        reason = reason ?: throw Util.missingProperty("reason", "reason", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Event.RemovedReason?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("reason")
    stringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }
}
