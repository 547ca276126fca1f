/*
 * Holds one page of calendars read from JSON, plus the optional link named @odata.nextLink.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Calendar
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class CalendarsResponse(
    val value: List<Calendar>,
    @Json(name = "@odata.nextLink") val nextLink: String?,
)
