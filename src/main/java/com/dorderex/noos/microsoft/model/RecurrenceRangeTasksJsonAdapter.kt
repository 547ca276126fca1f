/*
 * Reads and writes RecurrenceRangeTasks as a JSON object whose single field, type, is delegated to
 * the RecurrenceRangeType adapter from Moshi.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class RecurrenceRangeTasksJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RecurrenceRangeTasks>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type")

  private val recurrenceRangeTypeAdapter: JsonAdapter<RecurrenceRangeType> =
      moshi.adapter(RecurrenceRangeType::class.java, emptySet(), "type")

  override fun toString(): String = "GeneratedJsonAdapter(${"RecurrenceRangeTasks"})"

  override fun fromJson(reader: JsonReader): RecurrenceRangeTasks {
    var type: RecurrenceRangeType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Any key other than type is skipped, so extra fields in the input are ignored.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for type throws unexpectedNull straight away instead of leaving type
          // unset.
          type = recurrenceRangeTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        }
      }
    }
    reader.endObject()
    // type has no default, so an object without the key throws missingProperty.
    return RecurrenceRangeTasks(
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  /**
   * A null value throws unless the adapter is wrapped with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: RecurrenceRangeTasks?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    recurrenceRangeTypeAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
