/*
 * Converts Event.Attendee to and from JSON. fromJson reads known names into local variables and
 * uses mask2 to track which of the six parameters with default values, comment through self, were
 * present. If all six appear, it calls the constructor directly. Otherwise it calls Kotlin's
 * synthetic defaults constructor through reflection, passing mask2 so that missing parameters take
 * their declared defaults, and caches that constructor in constructorRef. responseStatus is
 * required.
 */
package com.dorderex.noos.google.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class Event_AttendeeJsonAdapter(moshi: Moshi) : JsonAdapter<Event.Attendee>() {
  /**
   * Positions here are the indices matched in fromJson. Positions 4 to 9 are also the bit numbers
   * cleared in mask2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "email",
      "displayName",
      "responseStatus",
      "comment",
      "additionalGuests",
      "optional",
      "organizer",
      "resource",
      "self")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "id")
  private val responseAdapter: JsonAdapter<Event.Response> =
      moshi.adapter<Event.Response>(Event.Response::class.java, emptySet(), "responseStatus")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "additionalGuests")
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "optional")

  public override fun toString(): String = "GeneratedJsonAdapter(" + "Event.Attendee" + ")"

  /**
   * Volatile, so a constructor looked up on one thread is visible to others. Concurrent first
   * calls may each look it up and store it.
   */
  @Volatile
  private var constructorRef: Constructor<Event.Attendee>? = null

  public override fun fromJson(reader: JsonReader): Event.Attendee {
    var `id`: String? = null
    var `email`: String? = null
    var `displayName`: String? = null
    var `responseStatus`: Event.Response? = null
    var `comment`: String? = null
    // These primitive starting values are placeholders only. When a key is absent, its mask2 bit
    // stays set and the defaults constructor ignores the value passed.
    var `additionalGuests`: Int = 0
    var `optional`: Boolean = false
    var `organizer`: Boolean = false
    var `resource`: Boolean = false
    var `self`: Boolean = false
    // Starts with every bit set. Each branch for a defaulted parameter clears the bit at that
    // parameter's position, so a cleared bit means the JSON supplied the value.
    var mask2: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> `id` = nullableStringAdapter.fromJson(reader)
        1 -> `email` = nullableStringAdapter.fromJson(reader)
        2 -> `displayName` = nullableStringAdapter.fromJson(reader)
        // An explicit null fails here. An absent responseStatus key is caught only when the object
        // is built, through missingProperty.
        3 -> `responseStatus` = responseAdapter.fromJson(reader) ?: throw Util.unexpectedNull("responseStatus",
            "responseStatus", reader)
        4 -> {
          `comment` = nullableStringAdapter.fromJson(reader)
          // 0xffffffef clears bit 4, the comment parameter; the following branches clear bits 5
          // through 9 in the same way.
          mask2 = mask2 and 0xffffffef.toInt()
        }
        5 -> {
          `additionalGuests` = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("additionalGuests",
              "additionalGuests", reader)
          mask2 = mask2 and 0xffffffdf.toInt()
        }
        6 -> {
          `optional` = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("optional",
              "optional", reader)
          mask2 = mask2 and 0xffffffbf.toInt()
        }
        7 -> {
          `organizer` = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("organizer",
              "organizer", reader)
          mask2 = mask2 and 0xffffff7f.toInt()
        }
        8 -> {
          `resource` = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("resource",
              "resource", reader)
          mask2 = mask2 and 0xfffffeff.toInt()
        }
        9 -> {
          `self` = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("self", "self",
              reader)
          mask2 = mask2 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 4 to 9 from all ones removes 0x3f0, which gives 0xfffffc0f. So this branch
    // runs only when all six defaulted keys were read.
    if (mask2 == 0xfffffc0f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Event.Attendee(
          `id` = `id`,
          `email` = `email`,
          `displayName` = `displayName`,
          `responseStatus` = `responseStatus` ?: throw Util.missingProperty("responseStatus",
              "responseStatus", reader),
          `comment` = `comment`,
          `additionalGuests` = `additionalGuests`,
          `optional` = `optional`,
          `organizer` = `organizer`,
          `resource` = `resource`,
          `self` = `self`
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      var localConstructor = this.constructorRef
      if (localConstructor == null) {
        // The signature is the ten declared parameter types, followed by an Int mask and the
        // default-constructor marker type.
        localConstructor = Event.Attendee::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Event.Response::class.java, String::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // For example, if only comment and optional were present, mask2 is 0xffffffaf. Bits 5, 7, 8
      // and 9 stay set, so additionalGuests, organizer, resource and self take their declared
      // defaults. The trailing null fills the marker argument.
      val result = localConstructor.newInstance(`id`, `email`, `displayName`, `responseStatus` ?: throw Util.missingProperty("responseStatus", "responseStatus", reader), `comment`, `additionalGuests`, `optional`, `organizer`, `resource`, `self`, mask2, null)
      return result
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Event.Attendee?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, including those that still hold their defaults. Whether a null
    // string field appears in the output depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("displayName")
    nullableStringAdapter.toJson(writer, value_.displayName)
    writer.name("responseStatus")
    responseAdapter.toJson(writer, value_.responseStatus)
    writer.name("comment")
    nullableStringAdapter.toJson(writer, value_.comment)
    writer.name("additionalGuests")
    // additionalGuests and the four flags are non-null primitives, so they are always written with
    // a value.
    intAdapter.toJson(writer, value_.additionalGuests)
    writer.name("optional")
    booleanAdapter.toJson(writer, value_.optional)
    writer.name("organizer")
    booleanAdapter.toJson(writer, value_.organizer)
    writer.name("resource")
    booleanAdapter.toJson(writer, value_.resource)
    writer.name("self")
    booleanAdapter.toJson(writer, value_.self)
    writer.endObject()
  }
}
