/*
 * Reads and writes a Calendar as a JSON object with Moshi. fromJson collects each known key into a
 * nullable local through the shared child adapters and skips unknown keys. It then builds the
 * Calendar, throwing if a required key was absent or explicitly null; only owner may be missing or
 * null. toJson rejects a null Calendar and writes all eleven names in a fixed order.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CalendarJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Calendar>() {

  /**
   * Each name's position is the number selectName returns, so this order must match the when
   * branches in fromJson; for example "owner" is 5 and "isSharedWithMe" is 10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "changeKey",
      "name",
      "color",
      "hexColor",
      "owner",
      "isDefaultCalendar",
      "canViewPrivateItems",
      "canEdit",
      "canShare",
      "isSharedWithMe")

  /**
   * One String adapter serves all four string properties: id, changeKey, name and hexColor.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val calendarColorAdapter: JsonAdapter<CalendarColor> =
      moshi.adapter(CalendarColor::class.java, emptySet(), "color")

  /**
   * Typed as nullable because owner is the only property allowed to be JSON null; the branch that
   * uses it stores null instead of throwing.
   */
  private val nullableEmailAddressAdapter: JsonAdapter<EmailAddress?> =
      moshi.adapter(EmailAddress::class.java, emptySet(), "owner")

  /**
   * One Boolean adapter serves all five flags, from isDefaultCalendar to isSharedWithMe.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isDefaultCalendar")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("Calendar").append(')') }

  override fun fromJson(reader: JsonReader): Calendar {
    // A null local means the key has not been seen yet. If a key repeats, the later value
    // overwrites the earlier one.
    var id: String? = null
    var changeKey: String? = null
    var name: String? = null
    var color: CalendarColor? = null
    var hexColor: String? = null
    var owner: EmailAddress? = null
    var isDefaultCalendar: Boolean? = null
    var canViewPrivateItems: Boolean? = null
    var canEdit: Boolean? = null
    var canShare: Boolean? = null
    var isSharedWithMe: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null for a required key fails here with unexpectedNull. An absent
            // key is caught only after the loop, with missingProperty.
            id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
            changeKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("changeKey",
                "changeKey", reader)
        }
        2 -> {
            name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                reader)
        }
        3 -> {
            color = calendarColorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
                "color", reader)
        }
        4 -> {
            hexColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hexColor",
                "hexColor", reader)
        }
        // A null value is kept as is; if the key never appears, owner also stays null.
        5 -> owner = nullableEmailAddressAdapter.fromJson(reader)
        6 -> {
            isDefaultCalendar = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("isDefaultCalendar",
                "isDefaultCalendar", reader)
        }
        7 -> {
            canViewPrivateItems = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("canViewPrivateItems",
                "canViewPrivateItems", reader)
        }
        8 -> {
            canEdit = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("canEdit",
                "canEdit", reader)
        }
        9 -> {
            canShare = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("canShare",
                "canShare", reader)
        }
        10 -> {
            isSharedWithMe = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("isSharedWithMe",
                "isSharedWithMe", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed: skipName consumes the unmatched name and skipValue consumes its
          // whole value, nested objects included, so the next hasNext sees the following key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each required local still null here means its key never appeared, so missingProperty is
    // thrown. For example, a body without "canShare" fails at that argument.
    return Calendar(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        changeKey = changeKey ?: throw Util.missingProperty("changeKey", "changeKey", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        color = color ?: throw Util.missingProperty("color", "color", reader),
        hexColor = hexColor ?: throw Util.missingProperty("hexColor", "hexColor", reader),
        owner = owner,
        isDefaultCalendar = isDefaultCalendar ?: throw Util.missingProperty("isDefaultCalendar",
            "isDefaultCalendar", reader),
        canViewPrivateItems = canViewPrivateItems ?:
            throw Util.missingProperty("canViewPrivateItems",
            "canViewPrivateItems", reader),
        canEdit = canEdit ?: throw Util.missingProperty("canEdit", "canEdit", reader),
        canShare = canShare ?: throw Util.missingProperty("canShare", "canShare", reader),
        isSharedWithMe = isSharedWithMe ?: throw Util.missingProperty("isSharedWithMe",
            "isSharedWithMe", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Calendar?) {
    // Only non-null Calendars are written; callers needing null output must use the adapter's
    // nullSafe wrapper.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("changeKey")
    stringAdapter.toJson(writer, value.changeKey)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("color")
    calendarColorAdapter.toJson(writer, value.color)
    writer.name("hexColor")
    stringAdapter.toJson(writer, value.hexColor)
    writer.name("owner")
    // A null owner goes through the nullable adapter, so whether "owner": null appears depends on
    // the writer's serializeNulls setting.
    nullableEmailAddressAdapter.toJson(writer, value.owner)
    writer.name("isDefaultCalendar")
    booleanAdapter.toJson(writer, value.isDefaultCalendar)
    writer.name("canViewPrivateItems")
    booleanAdapter.toJson(writer, value.canViewPrivateItems)
    writer.name("canEdit")
    booleanAdapter.toJson(writer, value.canEdit)
    writer.name("canShare")
    booleanAdapter.toJson(writer, value.canShare)
    writer.name("isSharedWithMe")
    booleanAdapter.toJson(writer, value.isSharedWithMe)
    writer.endObject()
  }
}
