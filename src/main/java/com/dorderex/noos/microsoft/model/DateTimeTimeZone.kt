/*
 * Nullable date-time and time-zone strings, read and written by a generated Moshi adapter.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DateTimeTimeZone(
        val dateTime: String?,
        val timeZone: String?
)
