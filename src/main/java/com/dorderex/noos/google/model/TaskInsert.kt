package com.dorderex.noos.google.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A new Google task. Only title, status, notes and due are sent; the parent goes in the insert
 * call's query, and the local fields (localId, allDay, dueMinute, timeZone) stay out of JSON so
 * the uploader can keep what Google drops (the due time).
 */
@JsonClass(generateAdapter = true)
data class TaskInsert(
    @Transient val localId: String? = null,
    @Transient val parentId: String? = null,
    val title: String,
    val status: String,
    val notes: String?,
    @Json(name = "due") val dueDateTime: String?,
    @Transient val allDay: Boolean = false,
    @Transient val dueMinute: Int? = null,
    @Transient val timeZone: String? = null,
)
