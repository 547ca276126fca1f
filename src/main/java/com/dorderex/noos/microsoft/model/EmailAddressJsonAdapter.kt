/*
 * Converts an EmailAddress to and from a JSON object with the keys address and name, both required
 * strings. fromJson skips unknown keys and throws when either key holds null or never appears.
 * toJson writes both keys in a fixed order and rejects a null EmailAddress.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EmailAddressJsonAdapter(moshi: Moshi) : JsonAdapter<EmailAddress>() {
    private val options: JsonReader.Options = JsonReader.Options.of("address", "name")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, kotlin.collections.emptySet(), "address")

    /**
     * A capacity of 34 is the exact length: 21 for the prefix, 12 for EmailAddress and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("EmailAddress").append(')') }

    override fun fromJson(reader: JsonReader): EmailAddress {
        reader.beginObject()
        var address:String? = null
        var name:String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null fails here through unexpectedNull, while a key that never
                // appears fails after the loop through missingProperty. For example,
                // {"address":"x"} gets through the loop and then throws missingProperty for name.
                0 -> address = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("address", "address", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("name", "name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EmailAddress(
                address = address ?: throw Util.missingProperty("address", "address", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EmailAddress?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("address")
        stringAdapter.toJson(writer, value_.address)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
