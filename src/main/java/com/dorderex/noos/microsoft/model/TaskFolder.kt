/*
 * Holds a task folder read from JSON, with all four fields required and non-null.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TaskFolder(
    val id: String,
    val changeKey: String,
    val name: String,
    val isDefaultFolder: Boolean
)
