/*
 * Converts CalendarInsert to and from a JSON object with the keys summary, description, location
 * and timeZone, using Moshi's reader and writer. fromJson stores each recognised key in a local
 * and skips unknown keys. It builds the value only after the whole object is read, so summary must
 * be present and non-null, while the other three may be absent or null. toJson writes all four
 * keys in a fixed order, including the nullable ones.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CalendarInsertJsonAdapter(moshi: Moshi) : JsonAdapter<CalendarInsert>() {
    /**
     * selectName returns a key's position in this list, so this order must match the branch
     * numbers in fromJson. The JSON key timeZone feeds the property timezone.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("summary", "description", "location", "timeZone")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "summary")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "description")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("CalendarInsert").append(')')
    }

    override fun fromJson(reader: JsonReader): CalendarInsert {
        var summary: String? = null
        var description: String? = null
        var location: String? = null
        var timezone: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for summary fails here at once, while a missing summary is caught
                // only after endObject, by missingProperty.
                0 -> summary = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("summary", "summary", reader)
                1 -> description = nullableStringAdapter.fromJson(reader)
                2 -> location = nullableStringAdapter.fromJson(reader)
                3 -> timezone = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return CalendarInsert(
            summary = summary ?: throw Util.missingProperty("summary", "summary", reader),
            description = description,
            location = location,
            timezone = timezone
        )
    }

    override fun toJson(writer: JsonWriter, value_: CalendarInsert?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("summary")
        stringAdapter.toJson(writer, value_.summary)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("location")
        nullableStringAdapter.toJson(writer, value_.location)
        writer.name("timeZone")
        nullableStringAdapter.toJson(writer, value_.timezone)
        writer.endObject()
    }
}
