/*
 * Reads and writes ItemBody JSON objects. Both fields are optional, so fromJson never fails on
 * absent or null keys and only skips unknown ones. toJson writes content first and then
 * contentType. Enum values go through the adapter Moshi supplies for ItemBody.ContentType, so the
 * JSON strings match the constant names.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class ItemBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ItemBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("content", "contentType")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "content")

    private val nullableContentTypeAdapter: JsonAdapter<ItemBody.ContentType?> =
            moshi.adapter(ItemBody.ContentType::class.java, emptySet(), "contentType")

    /**
     * 30 is 21 characters for the prefix, 8 for the type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(30) {
            append("GeneratedJsonAdapter(").append("ItemBody").append(')') }

    override fun fromJson(reader: JsonReader): ItemBody {
        var content: String? = null
        var contentType: ItemBody.ContentType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> content = nullableStringAdapter.fromJson(reader)
                1 -> contentType = nullableContentTypeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty object {} yields ItemBody(null, null), which is the same result as explicit
        // nulls for both keys.
        return ItemBody(
                content = content,
                contentType = contentType
        )
    }

    /**
     * Unless the writer is set to serialize nulls, a null field is left out together with its
     * name.
     */
    override fun toJson(writer: JsonWriter, value_: ItemBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        nullableStringAdapter.toJson(writer, value_.content)
        writer.name("contentType")
        nullableContentTypeAdapter.toJson(writer, value_.contentType)
        writer.endObject()
    }
}
