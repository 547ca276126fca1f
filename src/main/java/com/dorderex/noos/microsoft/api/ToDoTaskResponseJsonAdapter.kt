package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ToDoTask
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
class ToDoTaskResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ToDoTaskResponse>() {

    /**
     * The order here sets the indexes that fromJson's when branches test: 0 is value, 1 is
     * nextLink and 2 is deltaLink, so reordering these strings breaks that mapping.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "value",
            "@odata.nextLink",
            "@odata.deltaLink"
        )

    private val listOfToDoTaskAdapter: JsonAdapter<List<ToDoTask>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, ToDoTask::class.java),
        emptySet(),
        "value"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "nextLink"
    )

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ToDoTaskResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ToDoTaskResponse {
        var value_: List<ToDoTask>? = null
        var nextLink: String? = null
        var deltaLink: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for "value" fails here instead of being treated as absent,
                // because the property is non-null.
                0 -> value_ = listOfToDoTaskAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "value__",
                    "value",
                    reader
                )
                1 -> {
                    nextLink = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    deltaLink = nullableStringAdapter.fromJson(reader)
                }
                -1 -> {
                    // Both the name and the value of an unknown key must be skipped so the reader
                    // stays positioned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "value" never appeared, construction fails with a missing-property error, while
        // absent links simply stay null.
        return ToDoTaskResponse(
            value = value_ ?: throw Util.missingProperty("value__", "value", reader),
            nextLink = nextLink,
            deltaLink = deltaLink
        )
    }

    override fun toJson(writer: JsonWriter, value_: ToDoTaskResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("value")
        listOfToDoTaskAdapter.toJson(writer, value_.value)
        writer.name("@odata.nextLink")
        nullableStringAdapter.toJson(writer, value_.nextLink)
        writer.name("@odata.deltaLink")
        nullableStringAdapter.toJson(writer, value_.deltaLink)
        writer.endObject()
    }
}
