/*
 * Converts TaskInsert to and from a JSON object keyed by its thirteen serialized property names,
 * leaving localId out in both directions. Reading walks the object once and routes each name
 * through the options table to a per-type delegate adapter. It then builds the instance through
 * Kotlin's default-argument constructor, which is found by reflection once and cached. A required
 * field fails on an explicit null as soon as it is read, but on absence only after the whole
 * object is consumed.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class TaskInsertJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TaskInsert>() {
    /**
     * The order of these names fixes the indexes that selectName returns, so the when branches in
     * fromJson must follow it; a name not in the table yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "subject",
        "dueDateTime",
        "status",
        "body",
        "importance",
        "recurrence",
        "sensitivity",
        "reminderDateTime",
        "categories",
        "assignedTo",
        "owner",
        "startDateTime",
        "completedDateTime"
    )

    /**
     * Delegates are looked up once per adapter instance and then shared; the last argument only
     * labels the property in Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "subject"
    )

    /**
     * This one nullable delegate serves all four date-time properties, and the nullable string
     * delegate below serves both assignedTo and owner.
     */
    private val nullableDateTimeTimeZoneAdapter: JsonAdapter<DateTimeTimeZone?> = moshi.adapter<DateTimeTimeZone?>(
        DateTimeTimeZone::class.java,
        emptySet(),
        "dueDateTime"
    )

    private val statusAdapter: JsonAdapter<Task.Status> = moshi.adapter(
        Task.Status::class.java,
        emptySet(),
        "status"
    )

    private val itemBodyAdapter: JsonAdapter<ItemBody> = moshi.adapter<ItemBody>(
        ItemBody::class.java,
        emptySet(),
        "body"
    )

    private val importanceAdapter: JsonAdapter<Task.Importance> = moshi.adapter(
        Task.Importance::class.java,
        emptySet(),
        "importance"
    )

    private val nullablePatternedRecurrenceAdapter: JsonAdapter<PatternedRecurrence?> = moshi.adapter<PatternedRecurrence?>(
        PatternedRecurrence::class.java,
        emptySet(),
        "recurrence"
    )

    private val sensitivityAdapter: JsonAdapter<Sensitivity> = moshi.adapter<Sensitivity>(
        Sensitivity::class.java,
        emptySet(),
        "sensitivity"
    )

    /**
     * Types.newParameterizedType keeps the String element type, which List::class.java alone would
     * lose.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "categories"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "assignedTo"
    )

    /**
     * Filled lazily by fromJson; concurrent first calls may each look the constructor up, and
     * whichever store lands last is the one kept.
     */
    @Volatile
    private var constructorRef: Constructor<TaskInsert>? = null

    /**
     * Yields GeneratedJsonAdapter(TaskInsert); the 32 is only the starting buffer capacity.
     */
    override fun toString(): String {
        return buildString(32) {
            append("GeneratedJsonAdapter(").append("TaskInsert").append(')')
        }
    }

    /**
     * Reads one JSON object into a TaskInsert; if a name appears twice, the later value wins
     * because each branch just reassigns its local.
     */
    override fun fromJson(reader: JsonReader): TaskInsert {
        // Every local starts at null, so after the loop a null required field means its name never
        // appeared.
        var subject: String? = null
        var dueDateTime: DateTimeTimeZone? = null
        var status: Task.Status? = null
        var body: ItemBody? = null
        var importance: Task.Importance? = null
        var recurrence: PatternedRecurrence? = null
        var sensitivity: Sensitivity? = null
        var reminderDateTime: DateTimeTimeZone? = null
        var categories: List<String>? = null
        var assignedTo: String? = null
        var owner: String? = null
        var startDateTime: DateTimeTimeZone? = null
        var completedDateTime: DateTimeTimeZone? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // For example, the name "status" matches index 2 and is read by statusAdapter.
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails here with unexpectedNull rather
                // than waiting for the missing-property check.
                0 -> subject = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "subject",
                    "subject",
                    reader
                )
                // Nullable fields accept JSON null, and an absent one also stays null, so the two
                // cases end up identical.
                1 -> dueDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
                2 -> status = statusAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "status",
                    "status",
                    reader
                )
                3 -> body = itemBodyAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "body",
                    "body",
                    reader
                )
                4 -> importance = importanceAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "importance",
                    "importance",
                    reader
                )
                5 -> recurrence = nullablePatternedRecurrenceAdapter.fromJson(reader)
                6 -> sensitivity = sensitivityAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "sensitivity",
                    "sensitivity",
                    reader
                )
                7 -> reminderDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
                8 -> categories = listOfStringAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "categories",
                    "categories",
                    reader
                )
                9 -> assignedTo = nullableStringAdapter.fromJson(reader)
                10 -> owner = nullableStringAdapter.fromJson(reader)
                11 -> startDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
                12 -> completedDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // A -1 from selectName leaves the name unconsumed, so skipName must come
                    // first; skipValue then drops the whole value, however deeply nested.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var constructor: Constructor<TaskInsert>? = constructorRef
        if (constructor == null) {
            // Kotlin's synthetic default-argument constructor takes the declared parameters, then
            // an Int bit mask, then a DefaultConstructorMarker.
            constructor = TaskInsert::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                DateTimeTimeZone::class.java,
                Task.Status::class.java,
                ItemBody::class.java,
                Task.Importance::class.java,
                PatternedRecurrence::class.java,
                Sensitivity::class.java,
                DateTimeTimeZone::class.java,
                List::class.java,
                String::class.java,
                String::class.java,
                DateTimeTimeZone::class.java,
                DateTimeTimeZone::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )

            this.constructorRef = constructor
        }

        // With mask -1 every bit is set, so localId, the only parameter with a default, takes its
        // default null and the leading null argument is ignored; the trailing null fills the
        // marker slot.
        return constructor.newInstance(
            null,
            subject ?: throw missingProperty("subject", "subject", reader),
            dueDateTime,
            status ?: throw missingProperty("status", "status", reader),
            body ?: throw missingProperty("body", "body", reader),
            importance ?: throw missingProperty("importance", "importance", reader),
            recurrence,
            sensitivity ?: throw missingProperty("sensitivity", "sensitivity", reader),
            reminderDateTime,
            categories ?: throw missingProperty("categories", "categories", reader),
            assignedTo,
            owner,
            startDateTime,
            completedDateTime,
            -1,
            null
        )
    }

    /**
     * Writes a non-null TaskInsert as one object; localId is never written, so reading that output
     * back gives null for it.
     */
    override fun toJson(writer: JsonWriter, value: TaskInsert?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All thirteen names are written in declaration order; null values are passed to the
        // writer, whose serializeNulls setting decides whether those entries appear.
        writer.beginObject()
        writer.name("subject")
        stringAdapter.toJson(writer, value.subject)
        writer.name("dueDateTime")
        nullableDateTimeTimeZoneAdapter.toJson(writer, value.dueDateTime)
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("body")
        itemBodyAdapter.toJson(writer, value.body)
        writer.name("importance")
        importanceAdapter.toJson(writer, value.importance)
        writer.name("recurrence")
        nullablePatternedRecurrenceAdapter.toJson(writer, value.recurrence)
        writer.name("sensitivity")
        sensitivityAdapter.toJson(writer, value.sensitivity)
        writer.name("reminderDateTime")
        nullableDateTimeTimeZoneAdapter.toJson(writer, value.reminderDateTime)
        writer.name("categories")
        listOfStringAdapter.toJson(writer, value.categories)
        writer.name("assignedTo")
        nullableStringAdapter.toJson(writer, value.assignedTo)
        writer.name("owner")
        nullableStringAdapter.toJson(writer, value.owner)
        writer.name("startDateTime")
        nullableDateTimeTimeZoneAdapter.toJson(writer, value.startDateTime)
        writer.name("completedDateTime")
        nullableDateTimeTimeZoneAdapter.toJson(writer, value.completedDateTime)
        writer.endObject()
    }
}
