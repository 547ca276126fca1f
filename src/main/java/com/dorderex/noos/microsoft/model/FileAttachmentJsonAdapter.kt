/*
 * Converts a JSON attachment object to FileAttachment and back. fromJson fills nullable locals as
 * keys arrive in any order. It rejects explicit nulls for the four required fields during the scan
 * and reports any that are still missing once the object closes. For contentType and contentBytes,
 * null and absence are treated the same. toJson writes all six keys in declaration order. Every
 * value adapter comes from the Moshi instance given to the constructor, and stringAdapter serves
 * both id and name.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class FileAttachmentJsonAdapter(moshi: Moshi) : JsonAdapter<FileAttachment>() {
    /**
     * selectName returns indexes 0 to 5 in this order, so this list must stay in step with the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("id", "name", "contentType", "size", "contentBytes", "isInline")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "contentType")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "size")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "isInline")

    /**
     * The capacity of 36 is the exact length: 21 characters of prefix, 14 of type name and 1
     * closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("FileAttachment").append(')') }

    override fun fromJson(reader: JsonReader): FileAttachment {
        // Each required field starts as null so the final constructor call can tell an absent key
        // from one that was read. If a key appears twice, its last value is kept.
        var id: String? = null
        var name: String? = null
        var contentType: String? = null
        var size: Int? = null
        var contentBytes: String? = null
        var isInline: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                }
                2 -> contentType = nullableStringAdapter.fromJson(reader)
                3 -> {
                    size = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
                            reader)
                }
                4 -> contentBytes = nullableStringAdapter.fromJson(reader)
                5 -> {
                    isInline = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("isInline", "isInline", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields are checked in this order. For example, an object holding only id and name fails
        // on size, the first required field still missing.
        return FileAttachment(id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                contentType = contentType,
                size = size ?: throw Util.missingProperty("size", "size", reader),
                contentBytes = contentBytes,
                isInline = isInline ?: throw Util.missingProperty("isInline", "isInline", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: FileAttachment?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("contentType")
        nullableStringAdapter.toJson(writer, value_.contentType)
        writer.name("size")
        intAdapter.toJson(writer, value_.size)
        writer.name("contentBytes")
        nullableStringAdapter.toJson(writer, value_.contentBytes)
        writer.name("isInline")
        booleanAdapter.toJson(writer, value_.isInline)
        writer.endObject()
    }
}
