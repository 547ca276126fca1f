/*
 * Reads and writes a CategoryInsert as a JSON object containing only displayName and color.
 * fromJson fills nullable locals, skips other keys and throws when either key is missing or null.
 * toJson rejects a null value and writes both keys in that order. localId never appears in the
 * JSON.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CategoryInsertJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CategoryInsert>() {

  /**
   * Positions match the branches in fromJson: 0 is displayName and 1 is color.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("displayName","color")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "displayName")

  private val categoryColorAdapter: JsonAdapter<CategoryColor> =
      moshi.adapter(CategoryColor::class.java, emptySet(), "color")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("CategoryInsert").append(')') }

  @Volatile
  private var constructorRef: Constructor<CategoryInsert>? = null

  override fun fromJson(reader: JsonReader): CategoryInsert {
    var displayName: String? = null
    var color: CategoryColor? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            displayName = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("displayName",
                "displayName", reader)
        }
        1 -> {
            color = categoryColorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
                "color", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // A "localId" key in the input also ends up here and is discarded.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // localId is not passed, so the new object always gets its default null.
    return CategoryInsert(
        displayName = displayName ?: throw Util.missingProperty("displayName", "displayName",
            reader),
        color = color ?: throw Util.missingProperty("color", "color", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CategoryInsert?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("displayName")
    stringAdapter.toJson(writer, value.displayName)
    writer.name("color")
    categoryColorAdapter.toJson(writer, value.color)
    writer.endObject()
  }
}
