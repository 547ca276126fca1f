/*
 * Converts a Category to and from a JSON object with the keys id, displayName and color. fromJson
 * matches each key against a prebuilt options table, keeps each value in a local, skips unknown
 * keys, then builds the Category, throwing if any field held an explicit null or never appeared.
 * toJson writes the three keys in a fixed order and rejects a null Category. Both string fields
 * share one String adapter, and color goes to the CategoryColor adapter from the same Moshi
 * instance.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CategoryJsonAdapter(moshi: Moshi) : JsonAdapter<Category>() {
    /**
     * selectName returns the index in this list: 0 is id, 1 is displayName, 2 is color and -1 is
     * any other key, and the when branches depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "displayName", "color")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, kotlin.collections.emptySet(), "id")
    private val categoryColorAdapter: JsonAdapter<CategoryColor> =
            moshi.adapter<CategoryColor>(CategoryColor::class.java, kotlin.collections.emptySet(),
            "color")

    /**
     * A capacity of 30 is the exact length: 21 characters of prefix, 8 for Category and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Category").append(')') }

    override fun fromJson(reader: JsonReader): Category {
        reader.beginObject()
        var id:String? = null
        var displayName:String? = null
        var color:CategoryColor? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once, and a repeated key overwrites the
                // earlier value.
                0 -> id = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("id", "id", reader)
                1 -> displayName = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("displayName", "displayName", reader)
                2 -> color = categoryColorAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("color", "color", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Category(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                displayName = displayName ?: throw Util.missingProperty("displayName", "displayName",
                        reader),
                color = color ?: throw Util.missingProperty("color", "color", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Category?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("displayName")
        stringAdapter.toJson(writer, value_.displayName)
        writer.name("color")
        categoryColorAdapter.toJson(writer, value_.color)
        writer.endObject()
    }
}
