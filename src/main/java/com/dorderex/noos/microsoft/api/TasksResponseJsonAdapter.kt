/*
 * Converts TasksResponse to and from JSON through Moshi. Reading walks the object's keys: each key
 * is matched against a fixed option table, and the value is handed to a delegate adapter for the
 * task list or the link. Unknown keys are skipped. Reading fails if the task list is null or
 * missing. Writing always emits both names in a fixed order and refuses a null response.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Task
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * ```kotlin
 * // `JsonAdapter` for `com.dorderex.noos.microsoft.api.TasksResponse`:
 * class TasksResponseJsonAdapter(
 *   moshi: Moshi
 * ) : JsonAdapter<TasksResponse>() {
 *   ...
 * }
 * ```
 */
class TasksResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TasksResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("value", "@odata.nextLink")

    /**
     * Delegate for the task list, built once per adapter from the Moshi instance; "value" is the
     * field name Moshi reports in errors.
     */
    private val listOfTaskAdapter: JsonAdapter<List<Task>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Task::class.java),
            emptySet(), "value")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "nextLink")

    /**
     * The capacity of 35 equals the length of "GeneratedJsonAdapter(TasksResponse)", which is 21 +
     * 13 + 1 characters.
     */
    override fun toString(): String = buildString(35) {
       append("GeneratedJsonAdapter(").append("TasksResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): TasksResponse? {
        // Null here means the key has not been seen yet; a key that repeats overwrites the earlier
        // value.
        var value_: List<Task>? = null
        var nextLink: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for the list throws at once, unlike the link.
                0 -> value_ = listOfTaskAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value_",
                "value", reader)

                1 -> nextLink = nullableStringAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Runs only after the whole object is consumed, so an absent "value" key is reported here
        // as a missing property.
        return TasksResponse(
            value = value_ ?: throw Util.missingProperty("value_", "value", reader),
            nextLink = nextLink
        )
    }

    override fun toJson(writer: JsonWriter, value: TasksResponse?) {
        // Callers needing null support must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("value")
        listOfTaskAdapter.toJson(writer, value.value)
        writer.name("@odata.nextLink")
        nullableStringAdapter.toJson(writer, value.nextLink)
        writer.endObject()
    }
}
