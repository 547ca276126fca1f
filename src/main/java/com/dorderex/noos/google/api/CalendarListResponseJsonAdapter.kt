/*
 * Reads and writes CalendarListResponse as JSON with Moshi, using one sub-adapter each for
 * required strings, nullable strings and lists of Calendar. fromJson scans the object's names once
 * against options, keeps the last value seen for each field, and skips unknown names together with
 * their values. etag must be present and non-null, the two tokens may be null or absent, and items
 * may be absent but not null. toJson rejects a null value and writes all four fields in a fixed
 * order.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Calendar
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class CalendarListResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CalendarListResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("etag", "nextPageToken",
      "nextSyncToken", "items")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "etag")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "nextPageToken")

  private val listOfCalendarAdapter: JsonAdapter<List<Calendar>> =
      moshi.adapter<List<Calendar>>(Types.newParameterizedType(List::class.java, Calendar::class.java),
      emptySet(), "items")

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("CalendarListResponse").append(')') }

  public override fun fromJson(reader: JsonReader): CalendarListResponse {
    var etag: String? = null
    var nextPageToken: String? = null
    var nextSyncToken: String? = null
    var items: List<Calendar>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> etag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("etag", "etag",
            reader)
        // Token values are taken as given, so an explicit null and a missing key both leave the
        // token null.
        1 -> nextPageToken = nullableStringAdapter.fromJson(reader)
        2 -> nextSyncToken = nullableStringAdapter.fromJson(reader)
        // An explicit null for items throws, whereas a missing items key falls back to emptyList
        // when the response is built.
        3 -> items = listOfCalendarAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items",
            "items", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example {"etag":"e1"} yields etag e1, both tokens null and an empty item list; without
    // etag, missingProperty is thrown.
    return CalendarListResponse(
        etag = etag ?: throw Util.missingProperty("etag", "etag", reader),
        nextPageToken = nextPageToken,
        nextSyncToken = nextSyncToken,
        items = items ?: emptyList()
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CalendarListResponse?) {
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
    writer.name("items")
    listOfCalendarAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
