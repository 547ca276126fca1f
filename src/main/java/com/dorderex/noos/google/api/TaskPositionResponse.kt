package com.dorderex.noos.google.api

import com.squareup.moshi.JsonClass

/**
 * One page of task positions. Both defaults are needed: TaskPositionResponseJsonAdapter builds it
 * through the defaults constructor when a key is absent.
 */
@JsonClass(generateAdapter = true)
data class TaskPositionResponse(
    val nextPageToken: String? = null,
    val items: List<TaskPosition> = emptyList(),
)
