/*
 * Body of an event's file-attachment listing, with its entries in value.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.FileAttachment
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventFileAttachmentResponse(val value: List<FileAttachment>)
