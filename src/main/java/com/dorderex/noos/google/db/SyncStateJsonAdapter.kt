/*
 * Converts SyncState to and from JSON with Moshi, recording in a bit mask which fields appeared.
 * When all five appear, the primary constructor is called; otherwise a cached synthetic
 * constructor receives the mask, so missing fields keep their declared defaults. Writing emits the
 * five fields in a fixed order.
 */
package com.dorderex.noos.google.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncStateJsonAdapter(moshi: Moshi) : JsonAdapter<SyncState>() {
  /**
   * The order here must match the selectName branches in fromJson: colorsUpdated is index 0
   * through eventEtags at index 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("colorsUpdated",
      "calendarSyncToken", "calendarEtag", "eventSyncTokens", "eventEtags")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "colorsUpdated")

  private val mapOfStringNullableStringAdapter: JsonAdapter<Map<String, String?>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "eventSyncTokens")

  /**
   * Concurrent first reads may each look the constructor up, and each stores one with the same
   * signature.
   */
  @Volatile
  private var constructorRef: Constructor<SyncState>? = null

  /**
   * The capacity of 31 matches the length of the text produced.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("SyncState").append(')')
      }

  override fun fromJson(reader: JsonReader): SyncState {
      var colorsUpdated: String? = null
      var calendarSyncToken: String? = null
      var calendarEtag: String? = null
      var eventSyncTokens: Map<String, String?>? = null
      var eventEtags: Map<String, String?>? = null
      // -1 has every bit set, and each field read clears its own bit, so a bit still set marks a
      // field absent from the JSON.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
              colorsUpdated = nullableStringAdapter.fromJson(reader)
              mask0 = mask0 and 0x1.inv()
          }
          1 -> {
              calendarSyncToken = nullableStringAdapter.fromJson(reader)
              mask0 = mask0 and 0x2.inv()
          }
          2 -> {
              calendarEtag = nullableStringAdapter.fromJson(reader)
              mask0 = mask0 and 0x4.inv()
          }
          3 -> {
              // An explicit JSON null for either map throws, while an absent key leaves that field
              // to its empty-map default.
              eventSyncTokens = mapOfStringNullableStringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("eventSyncTokens", "eventSyncTokens", reader)
              mask0 = mask0 and 0x8.inv()
          }
          4 -> {
              eventEtags = mapOfStringNullableStringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("eventEtags", "eventEtags", reader)
              mask0 = mask0 and 0x10.inv()
          }
          -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // All five fields were present: call the primary constructor directly.
      if (mask0 == 0xffffffe0.toInt()) {
          return SyncState(
              colorsUpdated = colorsUpdated,
              calendarSyncToken = calendarSyncToken,
              calendarEtag = calendarEtag,
              eventSyncTokens = eventSyncTokens!!,
              eventEtags = eventEtags!!
          )
      } else {
          // Set bits tell the synthetic constructor which parameters take defaults. With only
          // calendarSyncToken and eventEtags read, mask0 is -1 with 0x12 cleared, so
          // colorsUpdated, calendarEtag and eventSyncTokens become null, null and an empty map.
          @Suppress("UNCHECKED_CAST")
          val localConstructor = this.constructorRef ?:
                  SyncState::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                  String::class.java, Map::class.java, Map::class.java, Int::class.javaPrimitiveType,
                  Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          // The trailing null fills the constructor's marker parameter.
          return localConstructor.newInstance(
              colorsUpdated,
              calendarSyncToken,
              calendarEtag,
              eventSyncTokens,
              eventEtags,
              mask0,
              null
          )
      }
  }

  override fun toJson(writer: JsonWriter, value_: SyncState?) {
      // A null value is rejected instead of being written as JSON null.
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("colorsUpdated")
      // Whether a null string field appears in the output depends on the writer's serializeNulls
      // setting.
      nullableStringAdapter.toJson(writer, value_.colorsUpdated)
      writer.name("calendarSyncToken")
      nullableStringAdapter.toJson(writer, value_.calendarSyncToken)
      writer.name("calendarEtag")
      nullableStringAdapter.toJson(writer, value_.calendarEtag)
      writer.name("eventSyncTokens")
      mapOfStringNullableStringAdapter.toJson(writer, value_.eventSyncTokens)
      writer.name("eventEtags")
      mapOfStringNullableStringAdapter.toJson(writer, value_.eventEtags)
      writer.endObject()
  }
}
