package com.dorderex.noos.google.model

import com.squareup.moshi.JsonClass

/**
 * A Google Tasks task list.
 */
@JsonClass(generateAdapter = true)
data class TaskList(
    val id: String,
    val etag: String? = null,
    val title: String,
    val updated: String? = null,
)
