package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A Graph To Do task list.
 */
@JsonClass(generateAdapter = true)
data class ToDoTaskList(
    val id: String,
    val displayName: String? = null,
)
