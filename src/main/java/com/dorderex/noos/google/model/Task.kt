package com.dorderex.noos.google.model

import com.squareup.moshi.JsonClass

/**
 * A Google Tasks task. status is "needsAction" or "completed"; due is an RFC 3339 date (Google
 * keeps only its date part).
 */
@JsonClass(generateAdapter = true)
data class Task(
    val id: String,
    val etag: String? = null,
    val title: String? = null,
    val parent: String? = null,
    val position: String? = null,
    val notes: String? = null,
    val status: String? = null,
    val due: String? = null,
    val completed: String? = null,
    val updated: String? = null,
    val deleted: Boolean = false,
    val hidden: Boolean = false,
)
