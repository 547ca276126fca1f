package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A Graph taskFileAttachment of a To Do task.
 */
@JsonClass(generateAdapter = true)
data class ToDoTaskFileAttachment(
    val id: String,
    val name: String,
    val contentType: String? = null,
    val size: Int = 0,
    val contentBytes: String? = null,
)
