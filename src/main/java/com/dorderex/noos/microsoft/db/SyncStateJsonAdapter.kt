/*
 * Reads and writes SyncState JSON with Moshi's streaming API while honoring the Kotlin defaults
 * for absent fields. fromJson records in a bit mask which of the two properties appeared. When
 * both did, it calls the primary constructor directly. Otherwise it calls the Kotlin defaults
 * constructor reflectively, so missing fields get their declared defaults. That constructor is
 * looked up once and then kept in a volatile field shared across calls.
 */
package com.dorderex.noos.microsoft.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class SyncStateJsonAdapter(moshi: Moshi) : JsonAdapter<SyncState>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "colorsUpdated",
            "eventDeltaTokens"
        )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "colorsUpdated"
    )

    private val mapOfStringNullableStringAdapter: JsonAdapter<Map<String, String?>> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.javaObjectType
            ),
            emptySet(),
            "eventDeltaTokens"
        )

    /**
     * Volatile so a constructor found on one thread is seen by others; at worst, two threads
     * racing both look it up.
     */
    @Volatile
    private var constructorRef: Constructor<SyncState>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("SyncState").append(')')
    }

    override fun fromJson(reader: JsonReader): SyncState {
        var colorsUpdated: String? = null
        var eventDeltaTokens: Map<String, String?>? = null
        // Every bit starts set; bit 0 is cleared when colorsUpdated is read and bit 1 when
        // eventDeltaTokens is read, so reading both gives -1 and ~1 and ~2 = -4.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    colorsUpdated = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null
                    // overrides the default rather than falling back to it.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    // A JSON null map is rejected because the property is non-null; only absence
                    // falls back to emptyMap().
                    eventDeltaTokens =
                        mapOfStringNullableStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "eventDeltaTokens", "eventDeltaTokens", reader
                        )
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For example, with only colorsUpdated present the mask is -2, so this takes the
        // reflective path with bit 1 still set and eventDeltaTokens gets emptyMap().
        return if (mask0 == -4) {
            SyncState(colorsUpdated, eventDeltaTokens!!)
        } else {
            @Suppress("DEPRECATION")
            val localConstructor = constructorRef ?: SyncState::class.java.getDeclaredConstructor(
                String::class.java,
                Map::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // The mask tells the constructor which arguments to replace with defaults, and the
            // trailing null fills the marker parameter.
            localConstructor.newInstance(
                colorsUpdated,
                eventDeltaTokens,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SyncState?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("colorsUpdated")
        nullableStringAdapter.toJson(writer, value_.colorsUpdated)
        writer.name("eventDeltaTokens")
        mapOfStringNullableStringAdapter.toJson(writer, value_.eventDeltaTokens)
        writer.endObject()
    }
}
