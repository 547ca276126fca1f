/*
 * Reads and writes EventsResponse JSON with Moshi, delegating each field to a per-type adapter
 * created once from the Moshi instance. fromJson gathers fields into locals and uses a bit mask to
 * track whether the defaulted items field appeared. It then picks the plain constructor when items
 * was present, or a reflective defaults constructor when it was not. toJson writes all six fields
 * in a fixed order.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Event
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EventsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EventsResponse>() {
  /**
   * Indices returned by selectName follow this order, from etag at 0 through items at 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("etag", "nextPageToken",
      "nextSyncToken", "timeZone", "defaultReminders", "items")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "etag")
  /**
   * Used for both token fields, which accept JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "nextPageToken")
  private val listOfReminderAdapter: JsonAdapter<List<Event.Reminder>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Event.Reminder::class.java),
      emptySet(), "defaultReminders")
  private val listOfEventAdapter: JsonAdapter<List<Event>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      Event::class.java), emptySet(), "items")
  /**
   * Caches the reflective constructor for the defaults path; volatile so that a lookup made on one
   * thread is visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<EventsResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(EventsResponse)"

  override fun fromJson(reader: JsonReader): EventsResponse {
    var etag: String? = null
    var nextPageToken: String? = null
    var nextSyncToken: String? = null
    var timeZone: String? = null
    var defaultReminders: List<Event.Reminder>? = null
    var items: List<Event>? = null
    // Every bit starts set, meaning every defaulted parameter still needs its default; only bit 5,
    // for items, is used here.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> etag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("etag", "etag",
            reader)
        // Tokens may be null or absent, so no check is made.
        1 -> nextPageToken = nullableStringAdapter.fromJson(reader)
        2 -> nextSyncToken = nullableStringAdapter.fromJson(reader)
        3 -> timeZone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeZone",
            "timeZone", reader)
        4 -> defaultReminders = listOfReminderAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("defaultReminders", "defaultReminders", reader)
        // Reading items clears bit 5 (0x20), turning -1 into 0xffffffdf; a null items value throws
        // before the bit is cleared.
        5 -> {
          items = listOfEventAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items",
              reader)
          // Clear the bit of the defaulted "items" parameter once it was read.
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This is equal only when items was read, so every value is known and the ordinary constructor
    // applies; the cast cannot fail because items was set non-null.
    if (mask0 == 0xffffffdf.toInt()) {
      return EventsResponse(
          etag = etag ?: throw Util.missingProperty("etag", "etag", reader),
          nextPageToken = nextPageToken,
          nextSyncToken = nextSyncToken,
          timeZone = timeZone ?: throw Util.missingProperty("timeZone", "timeZone", reader),
          defaultReminders = defaultReminders ?: throw Util.missingProperty("defaultReminders",
              "defaultReminders", reader),
          items = items as List<Event>
      )
    } else {
      // Without items, Kotlin's synthetic constructor taking the mask and a marker fills in the
      // default; it is looked up on first use and then reused.
      val localConstructorRef = constructorRef
      val constructor: Constructor<EventsResponse> = if (localConstructorRef == null) {
        EventsResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, List::class.java, List::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      } else {
        localConstructorRef
      }
      // Here mask0 is still -1, so bit 5 tells the constructor to replace the null items with
      // emptyList(); the trailing null is the marker argument.
      return constructor.newInstance(
          etag ?: throw Util.missingProperty("etag", "etag", reader),
          nextPageToken,
          nextSyncToken,
          timeZone ?: throw Util.missingProperty("timeZone", "timeZone", reader),
          defaultReminders ?: throw Util.missingProperty("defaultReminders", "defaultReminders",
              reader),
          items,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: EventsResponse?) {
    // A null value throws; wrap the adapter with nullSafe to allow it.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("etag")
    stringAdapter.toJson(writer, value_.etag)
    writer.name("nextPageToken")
    nullableStringAdapter.toJson(writer, value_.nextPageToken)
    writer.name("nextSyncToken")
    nullableStringAdapter.toJson(writer, value_.nextSyncToken)
    writer.name("timeZone")
    stringAdapter.toJson(writer, value_.timeZone)
    writer.name("defaultReminders")
    listOfReminderAdapter.toJson(writer, value_.defaultReminders)
    writer.name("items")
    listOfEventAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
