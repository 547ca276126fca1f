/*
 * Converts JSON objects holding a pattern and a range to PatternedRecurrence and back, and both
 * fields are required. fromJson hands each nested object to its adapter from the supplied Moshi
 * instance. It throws on an explicit null while reading and on an absent key once the object ends.
 * toJson writes pattern first and then range.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PatternedRecurrenceJsonAdapter(moshi: Moshi) : JsonAdapter<PatternedRecurrence>() {
    /**
     * selectName returns 0 for pattern, 1 for range and -1 for anything else, and the when in
     * fromJson depends on these indexes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pattern", "range")

    private val recurrencePatternAdapter: JsonAdapter<RecurrencePattern> =
            moshi.adapter(RecurrencePattern::class.java, emptySet(), "pattern")

    private val recurrenceRangeAdapter: JsonAdapter<RecurrenceRange> =
            moshi.adapter(RecurrenceRange::class.java, emptySet(), "range")

    /**
     * 41 is 21 prefix characters, 19 for the type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("PatternedRecurrence").append(')') }

    override fun fromJson(reader: JsonReader): PatternedRecurrence {
        var pattern: RecurrencePattern? = null
        var range: RecurrenceRange? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    pattern = recurrencePatternAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("pattern", "pattern", reader)
                }
                1 -> {
                    range = recurrenceRangeAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("range", "range", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skips the unknown key's entire value, nested objects or arrays included, so
                    // the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PatternedRecurrence(
                pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader),
                range = range ?: throw Util.missingProperty("range", "range", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PatternedRecurrence?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pattern")
        recurrencePatternAdapter.toJson(writer, value_.pattern)
        writer.name("range")
        recurrenceRangeAdapter.toJson(writer, value_.range)
        writer.endObject()
    }
}
