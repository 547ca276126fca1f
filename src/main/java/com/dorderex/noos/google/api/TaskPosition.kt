package com.dorderex.noos.google.api

import com.squareup.moshi.JsonClass

/**
 * Where a task sits in its list, as listPositions' fields mask returns it; hidden and deleted are
 * only sent when true.
 */
@JsonClass(generateAdapter = true)
data class TaskPosition(
    val id: String,
    val parent: String? = null,
    val position: String,
    val hidden: Boolean = false,
    val deleted: Boolean = false,
)
