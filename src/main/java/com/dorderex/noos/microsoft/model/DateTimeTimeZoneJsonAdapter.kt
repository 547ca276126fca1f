/*
 * Converts a DateTimeTimeZone to and from a JSON object with the keys dateTime and timeZone.
 * fromJson reads the keys through an options table, skips unknown ones and builds the value with
 * no required-field checks. toJson writes both keys in a fixed order.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DateTimeTimeZoneJsonAdapter(moshi: Moshi) : JsonAdapter<DateTimeTimeZone>() {
    private val options: JsonReader.Options = JsonReader.Options.of("dateTime", "timeZone")
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, kotlin.collections.emptySet(), "dateTime")

    /**
     * A capacity of 38 is the exact length: 21 for the prefix, 16 for the type name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("DateTimeTimeZone").append(')') }

    override fun fromJson(reader: JsonReader): DateTimeTimeZone {
        reader.beginObject()
        var dateTime:String? = null
        var timeZone:String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Both fields accept a JSON null and may also be absent, so either case leaves
                // null in the result.
                0 -> dateTime = nullableStringAdapter.fromJson(reader)
                1 -> timeZone = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DateTimeTimeZone(
                dateTime = dateTime,
                timeZone = timeZone
        )
    }

    override fun toJson(writer: JsonWriter, value_: DateTimeTimeZone?) {
        if (value_ == null) {
            // A null DateTimeTimeZone is rejected here, so callers that need null support wrap the
            // adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dateTime")
        nullableStringAdapter.toJson(writer, value_.dateTime)
        writer.name("timeZone")
        nullableStringAdapter.toJson(writer, value_.timeZone)
        writer.endObject()
    }
}
