/*
 * Converts a CategoriesResponse to and from a JSON object whose only known name is "value".
 * fromJson reads that name through a Category list adapter fetched from Moshi at construction,
 * skips every other name and value, and builds the response once the object closes; toJson writes
 * the single list back.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Category
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class CategoriesResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CategoriesResponse>() {
  /**
   * The single option makes selectName return 0 for "value" and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("value")

  private val listOfCategoryAdapter: JsonAdapter<List<Category>> =
    moshi.adapter<List<Category>>(Types.newParameterizedType(List::class.java, Category::class.java),
      setOf(), "value")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CategoriesResponse").append(')') }

  override fun fromJson(reader: JsonReader): CategoriesResponse {
    var value_: List<Category>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          value_ = listOfCategoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__",
              "value", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If "value" never appeared, missingProperty throws; a JSON null for it already threw inside
    // the loop.
    return CategoriesResponse(
        value = value_ ?: throw Util.missingProperty("value__", "value", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CategoriesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    listOfCategoryAdapter.toJson(writer, value_.value)
    writer.endObject()
  }
}
