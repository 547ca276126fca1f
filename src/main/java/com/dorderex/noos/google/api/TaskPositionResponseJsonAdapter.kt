/*
 * Converts TaskPositionResponse to and from JSON with Moshi. Reading records which of the two keys
 * appeared in a bitmask and skips any other key. When both keys are present the class constructor
 * is called directly. Otherwise a reflectively found constructor is cached and given the mask, so
 * properties that were not read take their declared defaults. Writing always emits both keys in a
 * fixed order.
 */
package com.dorderex.noos.google.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TaskPositionResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TaskPositionResponse>() {
    /**
     * selectName returns the index within this list, so 0 means nextPageToken and 1 means items in
     * fromJson's branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("nextPageToken", "items")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "nextPageToken")

    private val listOfTaskPositionAdapter: JsonAdapter<List<TaskPosition>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, TaskPosition::class.java),
        emptySet(), "items")

    @Volatile
    private var constructorRef: Constructor<TaskPositionResponse>? = null

    override fun toString(): String =
        buildString(42) {
            append("GeneratedJsonAdapter(").append("TaskPositionResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): TaskPositionResponse {
        var result: TaskPositionResponse? = null
        var nextPageToken: String? = null
        var items: List<TaskPosition>? = null
        // Each bit still set marks a property that was not read from the JSON
        var mask1 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    nextPageToken = nullableStringAdapter.fromJson(reader)
                    mask1 = 1.inv() and mask1
                }
                1 -> {
                    items = listOfTaskPositionAdapter.fromJson(reader)
                    // items may be absent, but an explicit JSON null is rejected here.
                    if (items == null) {
                        throw Util.unexpectedNull("items", "items", reader)
                    }
                    mask1 = 2.inv() and mask1
                }
            }
        }
        reader.endObject()
        // Reading both keys leaves -1 and ~1 and ~2 = 0xfffffffc. If "items" is missing, the mask
        // stays -2 with bit 1 set, so the mask-taking constructor is used instead.
        result = if (mask1 == 0xfffffffc.toInt()) {
            TaskPositionResponse(
                nextPageToken,
                items!!
            )
        } else {
            val constructor = constructorRef ?: TaskPositionResponse::class.java.getDeclaredConstructor(String::class.java,
                List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            constructor.newInstance(
                nextPageToken,
                items,
                mask1,
                null
            )
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: TaskPositionResponse?) {
        // Null values are rejected rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("nextPageToken")
        nullableStringAdapter.toJson(writer, value_.nextPageToken)
        writer.name("items")
        listOfTaskPositionAdapter.toJson(writer, value_.items)
        writer.endObject()
    }
}
