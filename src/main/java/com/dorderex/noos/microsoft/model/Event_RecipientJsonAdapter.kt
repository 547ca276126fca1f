/*
 * Converts Event.Recipient to and from a JSON object whose only required key, emailAddress, is
 * handed to the EmailAddress adapter from Moshi. On read, other keys are skipped with their
 * values, a repeated emailAddress keeps the last one, and a null or missing one throws. On write,
 * the key is always emitted.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * class Event.Recipient
 * ```
 */
internal class Event_RecipientJsonAdapter(moshi: Moshi) : JsonAdapter<Event.Recipient>() {

  private val options: JsonReader.Options = JsonReader.Options.of(
      "emailAddress")

  private val emailAddressAdapter: JsonAdapter<EmailAddress> =
      moshi.adapter(EmailAddress::class.java, emptySet(), "emailAddress")

  /**
   * The capacity of 37 is exact: 21 prefix characters, 15 for Event.Recipient and one parenthesis.
   */
  override fun toString(): String = buildString(37) {
    append("GeneratedJsonAdapter(").append("Event.Recipient").append(')')
  }

  override fun fromJson(reader: JsonReader): Event.Recipient {
    var emailAddress: EmailAddress? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> emailAddress = emailAddressAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "emailAddress", "emailAddress", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This runs only after endObject, so a missing emailAddress is reported once the whole object
    // has been consumed.
    return Event.Recipient(
        emailAddress = emailAddress ?: throw Util.missingProperty("emailAddress", "emailAddress",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Event.Recipient?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("emailAddress")
    emailAddressAdapter.toJson(writer, value_.emailAddress)
    writer.endObject()
  }
}
