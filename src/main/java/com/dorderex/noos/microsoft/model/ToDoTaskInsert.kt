package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A new To Do task as posted to Graph; localId stays out of JSON.
 */
@JsonClass(generateAdapter = true)
data class ToDoTaskInsert(
    @Transient val localId: String? = null,
    val title: String,
    val dueDateTime: DateTimeTimeZone?,
    val status: ToDoTask.Status,
    val body: ItemBody,
    val importance: ToDoTask.Importance,
    val recurrence: PatternedRecurrenceTasks?,
    val reminderDateTime: DateTimeTimeZone?,
    val categories: List<String>,
    val startDateTime: DateTimeTimeZone?,
    val completedDateTime: DateTimeTimeZone?,
)
