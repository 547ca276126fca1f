/*
 * Describes how a recurrence repeats. The first three properties are required, dayOfMonth and
 * daysOfWeek may be null, and the last two have defaults.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecurrencePattern(
    val type: RecurrencePatternType,
    val interval: Int,
    val month: Int,
    val dayOfMonth: Int?,
    val daysOfWeek: List<RecurrenceDayOfWeek>?,
    val firstDayOfWeek: RecurrenceDayOfWeek? = RecurrenceDayOfWeek.sunday,
    val index: RecurrenceIndex? = RecurrenceIndex.first
)
