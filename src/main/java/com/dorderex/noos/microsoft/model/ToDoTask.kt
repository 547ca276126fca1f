package com.dorderex.noos.microsoft.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A Graph To Do task. Entries of a delta page that were removed carry only id and "@removed", so
 * everything else is nullable or has a default. Read through the reflective
 * KotlinJsonAdapterFactory (no adapter is committed).
 */
@JsonClass(generateAdapter = true)
data class ToDoTask(
    val id: String,
    @Json(name = "@odata.etag") val etag: String? = null,
    @Json(name = "@removed") val reason: Any? = null,
    val title: String? = null,
    val status: Status? = null,
    val importance: Importance? = null,
    val body: ItemBody? = null,
    val dueDateTime: DateTimeTimeZone? = null,
    val startDateTime: DateTimeTimeZone? = null,
    val completedDateTime: DateTimeTimeZone? = null,
    val reminderDateTime: DateTimeTimeZone? = null,
    val isReminderOn: Boolean? = null,
    val recurrence: PatternedRecurrenceTasks? = null,
    val categories: List<String> = emptyList(),
    val hasAttachments: Boolean? = null,
) {
    @JsonClass(generateAdapter = false)
    enum class Status { notStarted, inProgress, completed, waitingOnOthers, deferred }

    @JsonClass(generateAdapter = false)
    enum class Importance { low, normal, high }
}
