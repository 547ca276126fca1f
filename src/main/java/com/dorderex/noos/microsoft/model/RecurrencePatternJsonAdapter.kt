/*
 * Converts RecurrencePattern to and from JSON, using one delegate adapter per property type taken
 * from the Moshi instance. fromJson reads each key into a local variable. A bit mask records which
 * of the two defaulted properties, firstDayOfWeek and index, were present. If both were present,
 * it calls the primary constructor. Otherwise it reflectively calls Kotlin's synthetic defaults
 * constructor, so that absent ones receive their declared defaults. That constructor is looked up
 * once and cached in a volatile field shared by all calls. toJson writes all seven keys in
 * declaration order.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RecurrencePatternJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RecurrencePattern>() {
  /**
   * The index of each name is its branch number in fromJson's when, so reordering one list means
   * reordering the other.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "interval", "month",
      "dayOfMonth", "daysOfWeek", "firstDayOfWeek", "index")

  private val recurrencePatternTypeAdapter: JsonAdapter<RecurrencePatternType> =
      moshi.adapter(RecurrencePatternType::class.java, emptySet(), "type")

  /**
   * Shared by interval and month, which both must be non-null numbers.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "interval")

  /**
   * Uses the boxed Int type so that dayOfMonth can be read and written as null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "dayOfMonth")

  private val nullableListOfRecurrenceDayOfWeekAdapter: JsonAdapter<List<RecurrenceDayOfWeek>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RecurrenceDayOfWeek::class.java),
      emptySet(), "daysOfWeek")

  private val nullableRecurrenceDayOfWeekAdapter: JsonAdapter<RecurrenceDayOfWeek> =
      moshi.adapter(RecurrenceDayOfWeek::class.java, emptySet(), "firstDayOfWeek")

  private val nullableRecurrenceIndexAdapter: JsonAdapter<RecurrenceIndex> =
      moshi.adapter(RecurrenceIndex::class.java, emptySet(), "index")

  /**
   * Holds the constructor after the first reflective lookup, so later reads skip
   * getDeclaredConstructor. Volatile makes a value stored by one thread visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<RecurrencePattern>? = null

  override fun toString(): String = "GeneratedJsonAdapter(RecurrencePattern)"

  override fun fromJson(reader: JsonReader): RecurrencePattern {
    var type: RecurrencePatternType? = null
    var interval: Int? = null
    var month: Int? = null
    var dayOfMonth: Int? = null
    var daysOfWeek: List<RecurrenceDayOfWeek>? = null
    var firstDayOfWeek: RecurrenceDayOfWeek? = RecurrenceDayOfWeek.sunday
    var index: RecurrenceIndex? = RecurrenceIndex.first
    // All bits set means every defaulted parameter takes its default. Bit 5 (0x20) stands for
    // firstDayOfWeek and bit 6 (0x40) for index, matching their parameter positions.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          type = recurrencePatternTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
              "type", reader)
        }
        1 -> {
          interval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interval",
              "interval", reader)
        }
        2 -> {
          month = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("month", "month",
              reader)
        }
        3 -> {
          // This property has no default, so an absent or null dayOfMonth simply stays null.
          dayOfMonth = nullableIntAdapter.fromJson(reader)
        }
        4 -> {
          daysOfWeek = nullableListOfRecurrenceDayOfWeekAdapter.fromJson(reader)
        }
        5 -> {
          firstDayOfWeek = nullableRecurrenceDayOfWeekAdapter.fromJson(reader)
          // Clearing bit 5 keeps whatever was read, even an explicit null, rather than the sunday
          // default.
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          index = nullableRecurrenceIndexAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: if both keys are present, -1 with 0x20 and 0x40 cleared gives 0xffffff9f and this
    // path runs. If only firstDayOfWeek is present, the mask is 0xffffffdf with bit 6 still set,
    // so the else branch runs and index becomes RecurrenceIndex.first.
    if (mask == 0xffffff9f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RecurrencePattern(
          type = type ?: throw Util.missingProperty("type", "type", reader),
          interval = interval ?: throw Util.missingProperty("interval", "interval", reader),
          month = month ?: throw Util.missingProperty("month", "month", reader),
          dayOfMonth = dayOfMonth,
          daysOfWeek = daysOfWeek,
          firstDayOfWeek = firstDayOfWeek,
          index = index
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: RecurrencePattern::class.java.getDeclaredConstructor(
          RecurrencePatternType::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaObjectType,
          List::class.java, RecurrenceDayOfWeek::class.java, RecurrenceIndex::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }

      // Required properties are still checked here, so a missing type, interval or month throws
      // before the constructor runs.
      return localConstructor.newInstance(
          type ?: throw Util.missingProperty("type", "type", reader),
          interval ?: throw Util.missingProperty("interval", "interval", reader),
          month ?: throw Util.missingProperty("month", "month", reader),
          dayOfMonth,
          daysOfWeek,
          firstDayOfWeek,
          index,
          mask,
          /*DefaultConstructorMarker*/null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: RecurrencePattern?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    recurrencePatternTypeAdapter.toJson(writer, value_.type)
    writer.name("interval")
    intAdapter.toJson(writer, value_.interval)
    writer.name("month")
    intAdapter.toJson(writer, value_.month)
    writer.name("dayOfMonth")
    nullableIntAdapter.toJson(writer, value_.dayOfMonth)
    writer.name("daysOfWeek")
    nullableListOfRecurrenceDayOfWeekAdapter.toJson(writer, value_.daysOfWeek)
    writer.name("firstDayOfWeek")
    nullableRecurrenceDayOfWeekAdapter.toJson(writer, value_.firstDayOfWeek)
    writer.name("index")
    nullableRecurrenceIndexAdapter.toJson(writer, value_.index)
    writer.endObject()
  }
}
