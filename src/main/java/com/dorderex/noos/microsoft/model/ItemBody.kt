/*
 * Holds a body's content and its format, both optional. The format is either text or html.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ItemBody(
    val content: String?,
    val contentType: ContentType?
) {
    @JsonClass(generateAdapter = false)
    enum class ContentType { text, html }
}
