package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter

/**
 * Partial update of the To Do task id: only the fields whose setter was called are written, an
 * explicitly set null included. localId and id are never written.
 */
@JsonClass(generateAdapter = false)
data class ToDoTaskUpdate(
    val localId: String,
    val id: String,
    private val map: MutableMap<String, Any?> = mutableMapOf(),
) {
    fun title(title: String) = map.put("title", title)
    fun dueDateTime(dueDateTime: DateTimeTimeZone?) = map.put("dueDateTime", dueDateTime)
    fun status(status: ToDoTask.Status) = map.put("status", status)
    fun body(body: ItemBody) = map.put("body", body)
    fun importance(importance: ToDoTask.Importance) = map.put("importance", importance)
    fun recurrence(recurrence: PatternedRecurrenceTasks?) = map.put("recurrence", recurrence)
    fun reminderDateTime(reminderDateTime: DateTimeTimeZone?) = map.put("reminderDateTime", reminderDateTime)

    /**
     * Takes the local reminder's status; a task with a reminder row (non-null status) has its
     * reminder on.
     */
    fun isReminderOn(reminderStatus: Int?) = map.put("isReminderOn", reminderStatus != null)
    fun categories(categories: List<String>) = map.put("categories", categories)
    fun startDateTime(startDateTime: DateTimeTimeZone?) = map.put("startDateTime", startDateTime)
    fun completedDateTime(completedDateTime: DateTimeTimeZone?) = map.put("completedDateTime", completedDateTime)

    internal fun toJson(writer: JsonWriter, delegate: JsonAdapter<Map<String, Any?>>) {
        delegate.serializeNulls().toJson(writer, map)
    }
}
