/*
 * Reads and writes Calendar as a JSON object of fifteen keys through Moshi. fromJson stores each
 * recognised key in a local. For the six keys whose constructor parameter has a default, it also
 * clears that parameter's bit in mask0. When the object ends, a mask showing all six were read
 * lets it call the constructor directly; otherwise it calls Kotlin's synthetic defaults
 * constructor reflectively with the mask, so Calendar supplies its own defaults for the absent
 * ones. id and etag are required on both paths, and toJson writes every key in a fixed order.
 */
package com.dorderex.noos.google.model

import com.dorderex.noos.google.model.Calendar.AccessRole
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CalendarJsonAdapter(moshi: Moshi) : JsonAdapter<Calendar>() {
    /**
     * selectName returns an index into this list, and the when branches must stay aligned with it.
     * Each index also equals the constructor parameter position, which is why key 12 (primary)
     * clears bit 12.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "etag", "deleted", "hidden", "summary", "description", "location", "timeZone", "summaryOverride", "colorId", "backgroundColor", "foregroundColor", "primary", "selected", "accessRole")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "id")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(), "deleted")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "description")
    private val accessRoleAdapter: JsonAdapter<AccessRole> = moshi.adapter<AccessRole>(AccessRole::class.java, emptySet(), "accessRole")

    /**
     * Holds the defaults constructor after its first reflective lookup, so later partial objects
     * skip getDeclaredConstructor. Volatile makes a stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<Calendar>? = null
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Calendar").append(')')
    }
    override fun fromJson(reader: JsonReader): Calendar {
        var id: String? = null
        var etag: String? = null
        // These false values are only placeholders. When a key is absent its bit stays set, and
        // the defaults constructor ignores the passed value in favour of Calendar's own default.
        var deleted: Boolean? = false
        var hidden: Boolean? = false
        var summary: String? = null
        var description: String? = null
        var location: String? = null
        var timeZone: String? = null
        var summaryOverride: String? = null
        var colorId: String? = null
        var backgroundColor: String? = null
        var foregroundColor: String? = null
        var primary: Boolean? = false
        var selected: Boolean? = false
        var accessRole: AccessRole? = null
        // Starts with every bit set, meaning use the default for every parameter, and each
        // defaulted key that is read clears its own bit. Bits for parameters without defaults stay
        // set and are part of the expected value below.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // id and etag have no bit: a null value fails here, and absence is checked after
                // the loop on both paths.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> etag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("etag", "etag", reader)
                2 -> {
                    deleted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deleted", "deleted", reader)
                    // 0xfffffffb is every bit except bit 2, the position of deleted, so this marks
                    // that parameter as supplied.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    hidden = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hidden", "hidden", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    summary = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("summary", "summary", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> description = nullableStringAdapter.fromJson(reader)
                6 -> location = nullableStringAdapter.fromJson(reader)
                7 -> timeZone = nullableStringAdapter.fromJson(reader)
                8 -> summaryOverride = nullableStringAdapter.fromJson(reader)
                9 -> colorId = nullableStringAdapter.fromJson(reader)
                10 -> backgroundColor = nullableStringAdapter.fromJson(reader)
                11 -> foregroundColor = nullableStringAdapter.fromJson(reader)
                12 -> {
                    primary = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("primary", "primary", reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    selected = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("selected", "selected", reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    accessRole = accessRoleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessRole", "accessRole", reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffff8fe3 is -1 with bits 2, 3, 4, 12, 13 and 14 cleared (0x701c), so equality means
        // deleted, hidden, summary, primary, selected and accessRole were all read. For example,
        // an object lacking only hidden leaves bit 3 set, the mask becomes 0xffff8feb, and the
        // reflective branch runs.
        if (mask0 == 0xffff8fe3.toInt()) {
            // All parameters with reflection default values are present.
            return Calendar(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                etag = etag ?: throw Util.missingProperty("etag", "etag", reader),
                deleted = deleted!!,
                hidden = hidden!!,
                summary = summary!!,
                description = description,
                location = location,
                timeZone = timeZone,
                summaryOverride = summaryOverride,
                colorId = colorId,
                backgroundColor = backgroundColor,
                foregroundColor = foregroundColor,
                primary = primary!!,
                selected = selected!!,
                accessRole = accessRole!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Calendar> = this.constructorRef ?: Calendar::class.java.getDeclaredConstructor(String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, AccessRole::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // The looked-up parameter list mirrors Calendar's fifteen properties followed by
                // the int mask and marker type of the defaults constructor. A change to Calendar's
                // constructor must be matched there, or getDeclaredConstructor throws.
                this.constructorRef = it
            }

            // The mask tracks only defaulted parameters, so id and etag are still checked here,
            // and missingProperty reports the reader's path.
            @Suppress("NAME_SHADOWING") val id = id ?: throw Util.missingProperty("id", "id", reader)

            @Suppress("NAME_SHADOWING") val etag = etag ?: throw Util.missingProperty("etag", "etag", reader)
            // Arguments are positional. Nulls passed for an absent summary or accessRole are
            // replaced by defaults because their bits remain set in mask0, and the trailing null
            // fills the marker parameter.
            return localConstructor.newInstance(
                    /* id = */ id,
                    /* etag = */ etag,
                    /* deleted = */ deleted,
                    /* hidden = */ hidden,
                    /* summary = */ summary,
                    /* description = */ description,
                    /* location = */ location,
                    /* timeZone = */ timeZone,
                    /* summaryOverride = */ summaryOverride,
                    /* colorId = */ colorId,
                    /* backgroundColor = */ backgroundColor,
                    /* foregroundColor = */ foregroundColor,
                    /* primary = */ primary,
                    selected,
                    accessRole,
                    mask0,
                    /* DefaultConstructorMarker = */ null
                )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Calendar?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options. Null nullable fields are emitted only if
        // the writer serialises nulls.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("etag")
        stringAdapter.toJson(writer, value_.etag)
        writer.name("deleted")
        booleanAdapter.toJson(writer, value_.deleted)
        writer.name("hidden")
        booleanAdapter.toJson(writer, value_.hidden)
        writer.name("summary")
        stringAdapter.toJson(writer, value_.summary)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("location")
        nullableStringAdapter.toJson(writer, value_.location)
        writer.name("timeZone")
        nullableStringAdapter.toJson(writer, value_.timeZone)
        writer.name("summaryOverride")
        nullableStringAdapter.toJson(writer, value_.summaryOverride)
        writer.name("colorId")
        nullableStringAdapter.toJson(writer, value_.colorId)
        writer.name("backgroundColor")
        nullableStringAdapter.toJson(writer, value_.backgroundColor)
        writer.name("foregroundColor")
        nullableStringAdapter.toJson(writer, value_.foregroundColor)
        writer.name("primary")
        booleanAdapter.toJson(writer, value_.primary)
        writer.name("selected")
        booleanAdapter.toJson(writer, value_.selected)
        writer.name("accessRole")
        accessRoleAdapter.toJson(writer, value_.accessRole)
        writer.endObject()
    }
}
