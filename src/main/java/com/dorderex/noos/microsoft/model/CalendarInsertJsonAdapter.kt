/*
 * Converts CalendarInsert to and from JSON. fromJson reads name, color and hexColor in any order,
 * skips other keys, and tracks in a bit mask whether hexColor appeared. That mask then selects
 * either the plain constructor or the cached reflective defaults constructor. toJson writes those
 * three keys and never localId.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CalendarInsertJsonAdapter(moshi: Moshi) : JsonAdapter<CalendarInsert>() {
    /**
     * selectName returns indexes 0, 1 and 2 for these keys in this order; localId has no entry.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "color", "hexColor")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    private val nullableCalendarColorAdapter: JsonAdapter<CalendarColor?> =
        moshi.adapter(CalendarColor::class.java, emptySet(), "color")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "hexColor")

    /**
     * Volatile so a constructor cached by one thread is seen by others; concurrent first calls may
     * each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<CalendarInsert>? = null

    override fun fromJson(reader: JsonReader): CalendarInsert {
        // -1 sets every bit, so every defaultable parameter defaults; bit 3 belongs to hexColor,
        // after localId, name and color.
        var mask0 = -1
        var name: String? = null
        var color: CalendarColor? = null
        var hexColor: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null name fails here; a missing name fails after the object ends.
                0 -> name =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "name",
                        "name",
                        reader
                    )
                1 -> {
                    color = nullableCalendarColorAdapter.fromJson(reader)
                }
                2 -> {
                    hexColor = nullableStringAdapter.fromJson(reader)
                    // -1 becomes 0xfffffff7; an explicit null hexColor also clears the bit, so it
                    // stays null rather than taking color's hex.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xfffffff7.toInt()) {
            // hexColor was read, so only localId needs its default; invoke the constructor directly
            return CalendarInsert(
                localId = null,
                name = name ?: throw Util.missingProperty("name", "name", reader),
                color = color,
                hexColor = hexColor
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                CalendarInsert::class.java.getDeclaredConstructor(Long::class.javaObjectType, String::class.java, CalendarColor::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // With bit 3 still set, the constructor derives hexColor from color?.hex: a present
            // color gives its hex and no color gives null. The last null fills the marker slot.
            return localConstructor.newInstance(
                null,
                name ?: throw Util.missingProperty("name", "name", reader),
                color,
                hexColor,
                mask0,
                null
            )!!
        }
    }

    override fun toJson(writer: JsonWriter, value_: CalendarInsert?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // localId is not written, so it comes back null after a round trip.
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("color")
        nullableCalendarColorAdapter.toJson(writer, value_.color)
        writer.name("hexColor")
        nullableStringAdapter.toJson(writer, value_.hexColor)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(36) {
            append("GeneratedJsonAdapter(").append("CalendarInsert").append(')')
        }
    }
}
