package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Task
import com.squareup.moshi.JsonClass

/**
 * One page of a task list's tasks; items is absent on an empty page.
 */
@JsonClass(generateAdapter = true)
data class TaskListResponse(
    val nextPageToken: String? = null,
    val items: List<Task> = emptyList(),
)
