/*
 * Holds one file attachment for JSON. Only contentType and contentBytes may be null.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FileAttachment(
    val id: String,
    val name: String,
    val contentType: String?,
    val size: Int,
    val contentBytes: String?,
    val isInline: Boolean
)
