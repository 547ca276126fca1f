/*
 * Converts between JSON objects and Task values with Moshi. Each property's value is handed to a
 * per-type adapter that is taken from the Moshi instance at construction. Reading matches each
 * name against a fixed option table by index and keeps values in local variables. It skips unknown
 * names and builds the Task only after the object closes, so required properties are checked once,
 * at the end. Writing emits all seventeen properties in the same order as the option table. The
 * adapter keeps no per-call state beyond its delegates.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class TaskJsonAdapter(moshi: Moshi) : JsonAdapter<Task>() {
  /**
   * The position of each name is the index that selectName returns, and the branches in fromJson
   * are keyed by those indices, so inserting or reordering a name here shifts every branch after
   * it.
   */
  private val options = JsonReader.Options.of("id", "changeKey", "subject", "dueDateTime", "status",
      "body", "importance", "recurrence", "isReminderOn", "sensitivity", "reminderDateTime",
      "hasAttachments", "categories", "assignedTo", "owner", "startDateTime", "completedDateTime")

  /**
   * The third argument is only the property name Moshi uses in error messages. This delegate and
   * nullableStringAdapter wrap the same String type and differ only in whether the caller below
   * accepts a null result.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
  private val nullableDateTimeTimeZoneAdapter: JsonAdapter<DateTimeTimeZone?> =
      moshi.adapter(DateTimeTimeZone::class.java, emptySet(), "dueDateTime")
  private val statusAdapter: JsonAdapter<Task.Status> =
      moshi.adapter(Task.Status::class.java, emptySet(), "status")
  private val itemBodyAdapter: JsonAdapter<ItemBody> =
      moshi.adapter(ItemBody::class.java, emptySet(), "body")
  private val importanceAdapter: JsonAdapter<Task.Importance> =
      moshi.adapter(Task.Importance::class.java, emptySet(), "importance")
  private val nullablePatternedRecurrenceAdapter: JsonAdapter<PatternedRecurrence?> =
      moshi.adapter(PatternedRecurrence::class.java, emptySet(), "recurrence")
  /**
   * Shared by isReminderOn and hasAttachments, both of which are read through it and both of which
   * are required.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "isReminderOn")
  private val sensitivityAdapter: JsonAdapter<Sensitivity> =
      moshi.adapter(Sensitivity::class.java, emptySet(), "sensitivity")
  /**
   * Built from a parameterized List<String> type so each element goes through Moshi's String
   * handling. An empty JSON array is accepted; only a missing or null array fails.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
          emptySet(), "categories")
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "assignedTo")

  /**
   * 26 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 4 for "Task"
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("Task").append(')') }

  /**
   * Every property starts as null, so after the loop null means the key never appeared, or, for
   * optional properties, that it appeared as JSON null. A key repeated in the input overwrites the
   * earlier value.
   */
  override fun fromJson(reader: JsonReader): Task {
    var id: String? = null
    var changeKey: String? = null
    var subject: String? = null
    var dueDateTime: DateTimeTimeZone? = null
    var status: Task.Status? = null
    var body: ItemBody? = null
    var importance: Task.Importance? = null
    var recurrence: PatternedRecurrence? = null
    var isReminderOn: Boolean? = null
    var sensitivity: Sensitivity? = null
    var reminderDateTime: DateTimeTimeZone? = null
    var hasAttachments: Boolean? = null
    var categories: List<String>? = null
    var assignedTo: String? = null
    var owner: String? = null
    var startDateTime: DateTimeTimeZone? = null
    var completedDateTime: DateTimeTimeZone? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For required properties a JSON null fails at once with Moshi's unexpectedNull error
        // naming the property, rather than waiting for the missing-property checks after the loop.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> changeKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("changeKey", "changeKey",
            reader)
        2 -> subject = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subject",
            "subject", reader)
        // Optional properties accept JSON null and an absent key alike, and both leave the
        // variable null, so the resulting Task cannot tell them apart.
        3 -> dueDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
        4 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        5 -> body = itemBodyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
            reader)
        6 -> importance = importanceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("importance",
            "importance", reader)
        7 -> recurrence = nullablePatternedRecurrenceAdapter.fromJson(reader)
        8 -> isReminderOn = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isReminderOn",
            "isReminderOn", reader)
        9 -> sensitivity = sensitivityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sensitivity",
            "sensitivity", reader)
        10 -> reminderDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
        11 -> hasAttachments = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasAttachments",
            "hasAttachments", reader)
        12 -> categories = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories",
            "categories", reader)
        13 -> assignedTo = nullableStringAdapter.fromJson(reader)
        14 -> owner = nullableStringAdapter.fromJson(reader)
        15 -> startDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
        16 -> completedDateTime = nullableDateTimeTimeZoneAdapter.fromJson(reader)
        -1 -> {
          // selectName returns -1 without consuming the name, so both the name and its value must
          // be skipped. For example, {"id":"a","extra":{"x":1}} skips the whole nested object and
          // reading continues.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required properties are checked in constructor argument order. For input holding only "id",
    // the error reports the missing changeKey, even though later required properties are missing
    // too.
    return Task(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        changeKey = changeKey ?: throw Util.missingProperty("changeKey", "changeKey", reader),
        subject = subject ?: throw Util.missingProperty("subject", "subject", reader),
        dueDateTime = dueDateTime,
        status = status ?: throw Util.missingProperty("status", "status", reader),
        body = body ?: throw Util.missingProperty("body", "body", reader),
        importance = importance ?: throw Util.missingProperty("importance", "importance", reader),
        recurrence = recurrence,
        isReminderOn = isReminderOn ?: throw Util.missingProperty("isReminderOn", "isReminderOn",
            reader),
        sensitivity = sensitivity ?: throw Util.missingProperty("sensitivity", "sensitivity", reader),
        reminderDateTime = reminderDateTime,
        hasAttachments = hasAttachments ?: throw Util.missingProperty("hasAttachments",
            "hasAttachments", reader),
        categories = categories ?: throw Util.missingProperty("categories", "categories", reader),
        assignedTo = assignedTo,
        owner = owner,
        startDateTime = startDateTime,
        completedDateTime = completedDateTime
    )
  }

  /**
   * This adapter writes only a non-null Task; a null value is rejected here, and callers that need
   * null go through nullSafe, as the message says.
   */
  override fun toJson(writer: JsonWriter, value: Task?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every name is written, optional ones included; for a null optional value, Moshi's writer
    // drops both the name and the value unless serializeNulls is enabled on the writer.
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("changeKey")
    stringAdapter.toJson(writer, value.changeKey)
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
    writer.name("isReminderOn")
    booleanAdapter.toJson(writer, value.isReminderOn)
    writer.name("sensitivity")
    sensitivityAdapter.toJson(writer, value.sensitivity)
    writer.name("reminderDateTime")
    nullableDateTimeTimeZoneAdapter.toJson(writer, value.reminderDateTime)
    writer.name("hasAttachments")
    booleanAdapter.toJson(writer, value.hasAttachments)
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
