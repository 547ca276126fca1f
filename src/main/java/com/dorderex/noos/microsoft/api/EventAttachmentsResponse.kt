/*
 * Body of an event's reference-attachment listing, with its entries in value.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventAttachmentsResponse(val value: List<ReferenceAttachment>)
