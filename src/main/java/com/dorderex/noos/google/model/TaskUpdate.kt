package com.dorderex.noos.google.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A whole Google task as sent with PUT: the remote syncId goes out as "id". The local fields
 * (localId, parentId, allDay, dueMinute, timeZone) stay out of JSON; the parent is changed through
 * the move call.
 */
@JsonClass(generateAdapter = true)
data class TaskUpdate(
    @Transient val localId: String? = null,
    @Json(name = "id") val syncId: String,
    @Transient val parentId: String? = null,
    val title: String,
    val status: String,
    val notes: String?,
    @Json(name = "due") val dueDateTime: String?,
    @Transient val allDay: Boolean = false,
    @Transient val dueMinute: Int? = null,
    @Transient val timeZone: String? = null,
)
