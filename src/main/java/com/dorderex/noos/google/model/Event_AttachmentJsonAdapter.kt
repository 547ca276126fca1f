/*
 * Converts Event.Attachment to and from a JSON object with five string fields. fromJson matches
 * each name against options and skips names it does not know. fileUrl and title are required; the
 * other three may be null or absent. toJson writes all five names in a fixed order.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class Event_AttachmentJsonAdapter(moshi: Moshi) : JsonAdapter<Event.Attachment>() {
  /**
   * selectName returns a name's position in this list, and the when branches in fromJson depend on
   * those positions. Any reordering here must be matched there.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fileId",
      "fileUrl",
      "iconLink",
      "mimeType",
      "title")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "fileId")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "fileUrl")

  public override fun toString(): String = "GeneratedJsonAdapter(" + "Event.Attachment" + ")"

  public override fun fromJson(reader: JsonReader): Event.Attachment {
    var fileId: String? = null
    var fileUrl: String? = null
    var iconLink: String? = null
    var mimeType: String? = null
    var title: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> fileId = nullableStringAdapter.fromJson(reader)
        // An explicit JSON null for fileUrl fails here with unexpectedNull. An absent fileUrl key
        // fails only after the loop, with missingProperty.
        1 -> fileUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileUrl",
            "fileUrl", reader)
        2 -> iconLink = nullableStringAdapter.fromJson(reader)
        3 -> mimeType = nullableStringAdapter.fromJson(reader)
        4 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If a name repeats in the input, the later value wins, because each branch just reassigns its
    // local variable.
    return Event.Attachment(
        fileId = fileId,
        fileUrl = fileUrl ?: throw Util.missingProperty("fileUrl", "fileUrl", reader),
        iconLink = iconLink,
        mimeType = mimeType,
        title = title ?: throw Util.missingProperty("title", "title", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: Event.Attachment?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // fileId, iconLink and mimeType go through the nullable adapter, so a null value here is
    // written as a JSON null rather than throwing.
    writer.name("fileId")
    nullableStringAdapter.toJson(writer, value_.fileId)
    writer.name("fileUrl")
    stringAdapter.toJson(writer, value_.fileUrl)
    writer.name("iconLink")
    nullableStringAdapter.toJson(writer, value_.iconLink)
    writer.name("mimeType")
    nullableStringAdapter.toJson(writer, value_.mimeType)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.endObject()
  }
}
