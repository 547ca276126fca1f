/*
 * Holds one page of a calendar list reply: an entity tag, the paging and sync tokens, and
 * calendars that default to empty.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Calendar
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CalendarListResponse(
  val etag: String,
  val nextPageToken: String?,
  val nextSyncToken: String?,
  val items: List<Calendar> = emptyList()
)
