/*
 * Converts PatternedRecurrenceTasks to and from a JSON object with "pattern" and "range" keys.
 * Each nested value goes to an adapter obtained from the Moshi instance passed in. Reading
 * collects both values while looping over the object's keys and builds the result only after the
 * object is closed. Writing emits both keys in a fixed order.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PatternedRecurrenceTasksJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PatternedRecurrenceTasks>() {
  /**
   * The position of each name here is the number selectName returns, so this order must match the
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("pattern", "range")

  private val recurrencePatternAdapter: JsonAdapter<RecurrencePattern> =
      moshi.adapter(RecurrencePattern::class.java, emptySet(), "pattern")

  private val recurrenceRangeTasksAdapter: JsonAdapter<RecurrenceRangeTasks> =
      moshi.adapter(RecurrenceRangeTasks::class.java, emptySet(), "range")

  override fun toString(): String = "GeneratedJsonAdapter(PatternedRecurrenceTasks)"

  override fun fromJson(reader: JsonReader): PatternedRecurrenceTasks {
    var pattern: RecurrencePattern? = null
    var range: RecurrenceRangeTasks? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key repeats, the later value overwrites the earlier one. An explicit JSON null for
      // either key throws at once.
      when (reader.selectName(options)) {
        0 -> pattern = recurrencePatternAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pattern", "pattern", reader)
        1 -> range = recurrenceRangeTasksAdapter.fromJson(reader) ?: throw Util.unexpectedNull("range",
            "range", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its variable null, so this throws a missing-property error
    // instead of building a partial object.
    return PatternedRecurrenceTasks(
        pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader),
        range = range ?: throw Util.missingProperty("range", "range", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PatternedRecurrenceTasks?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pattern")
    recurrencePatternAdapter.toJson(writer, value_.pattern)
    writer.name("range")
    recurrenceRangeTasksAdapter.toJson(writer, value_.range)
    writer.endObject()
  }
}
