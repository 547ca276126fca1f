/*
 * Holds the fields of a task to be sent as JSON, plus a local identifier that the JSON adapter
 * neither reads nor writes.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * Giving localId a default lets the adapter build instances without ever supplying it.
 */
@JsonClass(generateAdapter = true)
data class TaskInsert(
    @Transient val localId: String? = null,
    val subject: String,
    val dueDateTime: DateTimeTimeZone?,
    val status: Task.Status,
    val body: ItemBody,
    val importance: Task.Importance,
    val recurrence: PatternedRecurrence?,
    val sensitivity: Sensitivity,
    val reminderDateTime: DateTimeTimeZone?,
    val categories: List<String>,
    val assignedTo: String?,
    val owner: String?,
    val startDateTime: DateTimeTimeZone?,
    val completedDateTime: DateTimeTimeZone?
)
