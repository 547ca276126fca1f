/*
 * Converts Event.Attendee to and from a JSON object with the keys emailAddress, status and type,
 * handing each value to an adapter taken from the Moshi instance at construction. Reading matches
 * names by their index in options, keeps the last value of a repeated key, and checks after the
 * object closes that all three keys were present. Writing always emits the three keys in that
 * fixed order.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * class Event.Attendee
 * ```
 */
internal class Event_AttendeeJsonAdapter(moshi: Moshi) : JsonAdapter<Event.Attendee>() {

  private val options: JsonReader.Options = JsonReader.Options.of(
      "emailAddress",
      "status",
      "type")

  private val emailAddressAdapter: JsonAdapter<EmailAddress> =
      moshi.adapter(EmailAddress::class.java, emptySet(), "emailAddress")

  private val responseStatusAdapter: JsonAdapter<Event.ResponseStatus> =
      moshi.adapter(Event.ResponseStatus::class.java, emptySet(), "status")

  private val attendeeTypeAdapter: JsonAdapter<Event.AttendeeType> =
      moshi.adapter(Event.AttendeeType::class.java, emptySet(), "type")

  /**
   * The capacity of 36 is the exact length of the result: 21 prefix characters, 14 for
   * Event.Attendee and the closing parenthesis.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("Event.Attendee").append(')')
  }

  override fun fromJson(reader: JsonReader): Event.Attendee {
    var emailAddress: EmailAddress? = null
    var status: Event.ResponseStatus? = null
    var type: Event.AttendeeType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0, 1 or 2 for a known key, in options order, and -1 otherwise, so an
      // unknown key such as "extra" is skipped along with its value.
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once rather than being treated as missing.
        0 -> emailAddress = emailAddressAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "emailAddress", "emailAddress", reader)
        1 -> status = responseStatusAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "status", "status", reader)
        2 -> type = attendeeTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "type", "type", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the input fails here with missingProperty, which names the field.
    return Event.Attendee(
        emailAddress = emailAddress ?: throw Util.missingProperty("emailAddress", "emailAddress",
            reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Event.Attendee?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("emailAddress")
    emailAddressAdapter.toJson(writer, value_.emailAddress)
    writer.name("status")
    responseStatusAdapter.toJson(writer, value_.status)
    writer.name("type")
    attendeeTypeAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
