/*
 * Reads and writes RecurrenceRange as a JSON object through Moshi, handing each field to an
 * adapter built from the Moshi instance at construction. fromJson gathers the five known keys into
 * locals, skips unknown keys, and records in a bit mask which of the three nullable keys appeared.
 * If all three appeared it calls the constructor directly; otherwise it passes the mask to a
 * defaults constructor found by reflection and cached across calls.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RecurrenceRangeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RecurrenceRange>() {
  /**
   * Order matters: selectName returns the index into this list, and the branches in fromJson
   * expect 0 for type through 4 for recurrenceTimeZone.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "startDate", "endDate",
      "numberOfOccurrences", "recurrenceTimeZone")

  private val recurrenceRangeTypeAdapter: JsonAdapter<RecurrenceRangeType> =
      moshi.adapter(RecurrenceRangeType::class.java, emptySet(), "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "startDate")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "endDate")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "numberOfOccurrences")

  @Volatile
  private var constructorRef: Constructor<RecurrenceRange>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"RecurrenceRange"})"

  override fun fromJson(reader: JsonReader): RecurrenceRange {
    var type: RecurrenceRangeType? = null
    var startDate: String? = null
    var endDate: String? = null
    var numberOfOccurrences: Int? = null
    var recurrenceTimeZone: String? = null
    // The mask starts with every bit set, and branches 2 to 4 clear 0x4, 0x8 and 0x10 for endDate,
    // numberOfOccurrences and recurrenceTimeZone.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null here fails at once with unexpectedNull, while a key that never appears
          // fails after the loop with missingProperty.
          type = recurrenceRangeTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        }
        1 -> {
          startDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startDate", "startDate", reader)
        }
        2 -> {
          // An explicit null still clears the bit, so it counts as given rather than defaulted.
          endDate = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x00000004.inv())
        }
        3 -> {
          numberOfOccurrences = nullableIntAdapter.fromJson(reader)
          mask = mask and (0x00000008.inv())
        }
        4 -> {
          recurrenceTimeZone = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x00000010.inv())
        }
      }
    }
    reader.endObject()

    // 0xffffffe3 is -1 with 0x1C cleared, meaning all three optional keys were seen. If only
    // endDate is present the mask is 0xfffffffb, which takes the reflective path.
    return if (mask == 0xffffffe3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      RecurrenceRange(
          type = type ?: throw Util.missingProperty("type", "type", reader),
          startDate = startDate ?: throw Util.missingProperty("startDate", "startDate", reader),
          endDate = endDate,
          numberOfOccurrences = numberOfOccurrences,
          recurrenceTimeZone = recurrenceTimeZone
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<RecurrenceRange> = this.constructorRef ?:
          RecurrenceRange::class.java.getDeclaredConstructor(RecurrenceRangeType::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // The last two arguments are the mask, which tells the constructor which optional arguments
      // to replace with defaults, and null for the marker parameter.
      localConstructor.newInstance(
          type ?: throw Util.missingProperty("type", "type", reader),
          startDate ?: throw Util.missingProperty("startDate", "startDate", reader),
          endDate,
          numberOfOccurrences,
          recurrenceTimeZone,
          mask,
          null
      )
    }
  }

  /**
   * Writes all five names in a fixed order, and throws on a null value unless the adapter is
   * wrapped with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: RecurrenceRange?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    recurrenceRangeTypeAdapter.toJson(writer, value_.type)
    writer.name("startDate")
    stringAdapter.toJson(writer, value_.startDate)
    writer.name("endDate")
    nullableStringAdapter.toJson(writer, value_.endDate)
    writer.name("numberOfOccurrences")
    nullableIntAdapter.toJson(writer, value_.numberOfOccurrences)
    writer.name("recurrenceTimeZone")
    nullableStringAdapter.toJson(writer, value_.recurrenceTimeZone)
    writer.endObject()
  }
}
