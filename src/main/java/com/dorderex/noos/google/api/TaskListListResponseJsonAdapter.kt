/*
 * Reads and writes TaskListListResponse as a JSON object with four named fields. fromJson matches
 * names through options and hands each value to a Moshi adapter. It rejects a null or missing kind
 * and etag, and skips unknown names. A bit mask records whether items appeared, so the object is
 * built with the plain constructor or, when items is absent, with the defaults constructor that
 * supplies the empty list.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.TaskList
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TaskListListResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TaskListListResponse>() {
  /**
   * The index order here must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("kind", "etag", "nextPageToken",
      "items")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "kind")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "nextPageToken")

  private val listOfTaskListAdapter: JsonAdapter<List<TaskList>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TaskList::class.java), emptySet(),
      "items")

  /**
   * The constructor is cached after the first reflective lookup, and volatile makes the stored
   * reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<TaskListListResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "TaskListListResponse" + ")"

  override fun fromJson(reader: JsonReader): TaskListListResponse {
    var kind: String? = null
    var etag: String? = null
    var nextPageToken: String? = null
    var items: List<TaskList>? = null
    // All bits start set, and bit 3, for the fourth parameter, is cleared when items is read. A
    // bit still set tells the defaults constructor to use the declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> kind = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("kind", "kind", reader)
        1 -> etag = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("etag", "etag", reader)
        // A null or absent value both leave nextPageToken null.
        2 -> nextPageToken = nullableStringAdapter.fromJson(reader)
        3 -> {
          items = listOfTaskListAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("items", "items", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // With items present, -1 and 0xfffffff7 gives 0xfffffff7, so the direct call is taken. Without
    // items the mask stays -1.
    if (mask0 == 0xfffffff7.toInt()) {
      // All parameters with defaults are set, invoke the constuctor directly
      return TaskListListResponse(
          kind = kind ?: throw Util.missingProperty("kind", "kind", reader),
          etag = etag ?: throw Util.missingProperty("etag", "etag", reader),
          nextPageToken = nextPageToken,
      items = items!!)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          TaskListListResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing mask and null marker select the defaults constructor, which substitutes
      // emptyList for the unset items.
      return localConstructor.newInstance(
          kind ?: throw Util.missingProperty("kind", "kind", reader),
          etag ?: throw Util.missingProperty("etag", "etag", reader),
          nextPageToken,
          items,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TaskListListResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("kind")
    stringAdapter.toJson(writer, value_.kind)
    writer.name("etag")
    stringAdapter.toJson(writer, value_.etag)
    writer.name("nextPageToken")
    nullableStringAdapter.toJson(writer, value_.nextPageToken)
    writer.name("items")
    listOfTaskListAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
