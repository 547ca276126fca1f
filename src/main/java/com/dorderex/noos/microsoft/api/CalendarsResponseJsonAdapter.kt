/*
 * Converts a CalendarsResponse to and from a JSON object. fromJson sends "value" to a Calendar
 * list adapter and "@odata.nextLink" to a nullable String adapter, skips other names, then builds
 * the response; toJson writes both names back in that order. The child adapters are fetched from
 * Moshi once, at construction, and reused on every call.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Calendar
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class CalendarsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CalendarsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value", "@odata.nextLink")

  private val listOfCalendarAdapter: JsonAdapter<List<Calendar>> =
    moshi.adapter<List<Calendar>>(Types.newParameterizedType(List::class.java, Calendar::class.java),
      setOf(), "value")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "nextLink")

  /**
   * 39 is 21 prefix characters, 17 for the class name and one parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("CalendarsResponse").append(')') }

  override fun fromJson(reader: JsonReader): CalendarsResponse {
    var value_: List<Calendar>? = null
    var nextLink: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          value_ = listOfCalendarAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__",
              "value", reader)
        }
        1 -> nextLink = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing "value" throws here; an explicit null for it already threw while reading.
    return CalendarsResponse(
        value = value_ ?: throw Util.missingProperty("value__", "value", reader),
        nextLink = nextLink
    )
  }

  override fun toJson(writer: JsonWriter, value_: CalendarsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    listOfCalendarAdapter.toJson(writer, value_.value)
    writer.name("@odata.nextLink")
    nullableStringAdapter.toJson(writer, value_.nextLink)
    writer.endObject()
  }
}
