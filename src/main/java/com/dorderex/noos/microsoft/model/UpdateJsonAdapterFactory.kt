package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Writes the Graph partial-update bodies (the `*Update` classes) through their own toJson, so only
 * the fields that were set go out. Add it to the Moshi.Builder before moshi-kotlin's
 * KotlinJsonAdapterFactory, which would otherwise write them reflectively. Update bodies are only
 * sent, never read.
 */
object UpdateJsonAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        val any = moshi.adapter(Any::class.java)
        val map = moshi.adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        )
        return when (Types.getRawType(type)) {
            CalendarUpdate::class.java -> writeOnly<CalendarUpdate> { writer, value -> value.toJson(writer, any) }
            CategoryUpdate::class.java -> writeOnly<CategoryUpdate> { writer, value -> value.toJson(writer, any) }
            EventUpdate::class.java -> writeOnly<EventUpdate> { writer, value -> value.toJson(writer, any) }
            TaskUpdate::class.java -> writeOnly<TaskUpdate> { writer, value -> value.toJson(writer, map) }
            TaskFolderUpdate::class.java -> writeOnly<TaskFolderUpdate> { writer, value -> value.toJson(writer, map) }
            ToDoTaskUpdate::class.java -> writeOnly<ToDoTaskUpdate> { writer, value -> value.toJson(writer, map) }
            ToDoCheckListItemUpdate::class.java ->
                writeOnly<ToDoCheckListItemUpdate> { writer, value -> value.toJson(writer, map) }
            else -> null
        }
    }

    private fun <T> writeOnly(write: (JsonWriter, T) -> Unit): JsonAdapter<T> = object : JsonAdapter<T>() {
        override fun fromJson(reader: JsonReader): T = throw UnsupportedOperationException("update bodies are write-only")
        override fun toJson(writer: JsonWriter, value: T?) = write(writer, value!!)
    }.nullSafe()
}
