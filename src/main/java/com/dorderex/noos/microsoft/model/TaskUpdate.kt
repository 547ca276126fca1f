/*
 * Collects a partial set of changes for the task identified by id. Each setter records one named
 * property in a private map, and toJson writes only the recorded entries through a caller-supplied
 * map adapter, so setters must run before toJson.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

@JsonClass(generateAdapter = false)
data class TaskUpdate(
    val id: String,
    private val map: MutableMap<String, Any?> = mutableMapOf()
) {

    /**
     * Each setter returns the map's previous value for that key, or null; calling one twice keeps
     * only the later value.
     */
    fun subject(subject: String) = map.put("subject", subject)
    fun dueDateTime(dueDateTime: DateTimeTimeZone?) = map.put("dueDateTime", dueDateTime)
    fun status(status: Task.Status) = map.put("status", status)
    fun body(body: ItemBody) = map.put("body", body)
    fun importance(importance: Task.Importance) = map.put("importance", importance)
    fun recurrence(recurrence: PatternedRecurrence?) = map.put("recurrence", recurrence)
    fun sensitivity(sensitivity: Sensitivity) = map.put("sensitivity", sensitivity)
    fun reminderDateTime(reminderDateTime: DateTimeTimeZone?) = map.put("reminderDateTime", reminderDateTime)
    fun categories(categories: List<String>) = map.put("categories", categories)
    fun assignedTo(assignedTo: String?) = map.put("assignedTo", assignedTo)
    fun owner(owner: String?) = map.put("owner", owner)
    fun startDateTime(startDateTime: DateTimeTimeZone?) = map.put("startDateTime", startDateTime)
    fun completedDateTime(completedDateTime: DateTimeTimeZone?) = map.put("completedDateTime", completedDateTime)

    /**
     * serializeNulls writes an explicitly set null, such as assignedTo(null), as JSON null instead
     * of dropping it, so it differs from a property never set; id is not in the map and is not
     * written.
     */
    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Map<String, Any?>>) {
        delegate.serializeNulls().toJson(writer, map)
    }
}
