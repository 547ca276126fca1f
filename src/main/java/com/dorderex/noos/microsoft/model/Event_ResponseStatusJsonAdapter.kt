/*
 * Converts the JSON object for an event response status to Event.ResponseStatus and back, matching
 * keys by name in any order. Reading gathers each field into a local variable. The response field
 * is required and time is optional. Writing puts response first and then time. Each value is
 * handed to a sub-adapter taken from the Moshi instance passed to the constructor.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class Event_ResponseStatusJsonAdapter(moshi: Moshi) : JsonAdapter<Event.ResponseStatus>() {
    /**
     * The key order here sets the indexes that selectName returns: 0 for response, 1 for time, and
     * -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response", "time")

    private val responseTypeAdapter: JsonAdapter<Event.ResponseType> =
            moshi.adapter(Event.ResponseType::class.java, emptySet(), "response")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "time")

    /**
     * The capacity of 42 is the exact length of the text: 21 characters for the prefix, 20 for the
     * type name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("Event.ResponseStatus").append(')') }

    override fun fromJson(reader: JsonReader): Event.ResponseStatus {
        var response: Event.ResponseType? = null
        var time: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    response = responseTypeAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("response", "response", reader)
                }
                1 -> time = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An explicit null for response fails inside the loop, and an absent key fails here. If a
        // key appears twice, the last value wins.
        return Event.ResponseStatus(
                response = response ?: throw Util.missingProperty("response", "response", reader),
                time = time
        )
    }

    override fun toJson(writer: JsonWriter, value_: Event.ResponseStatus?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response")
        responseTypeAdapter.toJson(writer, value_.response)
        writer.name("time")
        nullableStringAdapter.toJson(writer, value_.time)
        writer.endObject()
    }
}
