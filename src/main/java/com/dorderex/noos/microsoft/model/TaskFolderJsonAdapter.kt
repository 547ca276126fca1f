/*
 * Converts TaskFolder to and from JSON. fromJson collects the four fields in any order, ignores
 * unknown keys and builds the folder only after the object ends. It fails if a field is null or
 * absent. toJson writes the fields in a fixed order.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class TaskFolderJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TaskFolder>() {
  /**
   * The indices 0 to 3 from selectName are the branches of the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "changeKey", "name",
      "isDefaultFolder")

  /**
   * A single string adapter serves id, changeKey and name.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Primitive boolean, so a JSON null can't be decoded as a value and reaches the null check.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "isDefaultFolder")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("TaskFolder").append(')') }

  override fun fromJson(reader: JsonReader): TaskFolder {
    var id: String? = null
    var changeKey: String? = null
    var name: String? = null
    var isDefaultFolder: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key repeats, its last occurrence overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> changeKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("changeKey",
            "changeKey", reader)
        2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        3 -> isDefaultFolder = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "isDefaultFolder", "isDefaultFolder", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checking after endObject keeps two cases apart: an absent key gives missingProperty, and an
    // explicit null has already raised unexpectedNull.
    return TaskFolder(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        changeKey = changeKey ?: throw Util.missingProperty("changeKey", "changeKey", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        isDefaultFolder = isDefaultFolder ?: throw Util.missingProperty("isDefaultFolder",
            "isDefaultFolder", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: TaskFolder?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, so a round trip keeps all four.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("changeKey")
    stringAdapter.toJson(writer, value.changeKey)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("isDefaultFolder")
    booleanAdapter.toJson(writer, value.isDefaultFolder)
    writer.endObject()
  }
}
