/*
 * Converts TaskFolderInsert to and from JSON using only the name key. fromJson reads name, skips
 * every other key and then calls the synthetic defaults constructor so that localId receives its
 * declared default. toJson writes name alone. The constructor is looked up by reflection on first
 * use and cached in constructorRef.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class TaskFolderInsertJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TaskFolderInsert>() {
  /**
   * Index 0 of these options is the name branch in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  @Volatile
  private var constructorRef: Constructor<TaskFolderInsert>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("TaskFolderInsert").append(')') }

  override fun fromJson(reader: JsonReader): TaskFolderInsert {
    val localId: String? = null
    var name: String? = null
    // All default bits stay set, so localId always takes its default value
    val mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for name fails here, while an absent name fails after the object
          // is read.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<TaskFolderInsert> = this.constructorRef
        ?: TaskFolderInsert::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
    return localConstructor.newInstance(
        localId,
        name ?: throw Util.missingProperty("name", "name", reader),
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: TaskFolderInsert?) {
    // The value must be non-null; nullable values need the adapter wrapped with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.endObject()
  }
}
