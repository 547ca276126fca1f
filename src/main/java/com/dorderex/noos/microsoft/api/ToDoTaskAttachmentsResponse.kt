/*
 * Holds the value array Graph returns when listing a To Do task's file attachments.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ToDoTaskFileAttachment
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ToDoTaskAttachmentsResponse(val value: List<ToDoTaskFileAttachment>)
