package com.dorderex.noos.google.api

import com.squareup.moshi.JsonClass

/**
 * What a calendar insert answers with: the new calendar's id.
 */
@JsonClass(generateAdapter = true)
data class CalendarInsertResponse(val id: String)
