/*
 * Bounds a recurrence by a required type and start date. The end date, occurrence count and time
 * zone are optional.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecurrenceRange(
    val type: RecurrenceRangeType,
    val startDate: String,
    val endDate: String? = null,
    val numberOfOccurrences: Int? = null,
    val recurrenceTimeZone: String? = null,
)
