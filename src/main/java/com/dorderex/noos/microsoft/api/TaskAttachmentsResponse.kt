/*
 * Moshi-parsed body of a task's attachment list, which holds the reference attachments in value.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TaskAttachmentsResponse(
        val value: List<ReferenceAttachment>
)
