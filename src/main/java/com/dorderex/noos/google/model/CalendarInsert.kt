package com.dorderex.noos.google.model

import com.squareup.moshi.JsonClass

/**
 * A new secondary calendar as posted to Google; id is the local row id and stays out of JSON.
 */
@JsonClass(generateAdapter = true)
data class CalendarInsert(
    @Transient val id: Long? = null,
    val summary: String,
    val description: String?,
    val location: String?,
    val timezone: String?,
)
