package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

/**
 * Partial update of the checklist item id: only the fields whose setter was called are written.
 */
@JsonClass(generateAdapter = false)
data class ToDoCheckListItemUpdate(
    val localId: String,
    val id: String,
    private val map: MutableMap<String, Any?> = mutableMapOf(),
) {
    fun displayName(displayName: String) = map.put("displayName", displayName)
    fun isChecked(isChecked: Boolean) = map.put("isChecked", isChecked)

    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Map<String, Any?>>) {
        delegate.serializeNulls().toJson(writer, map)
    }
}
