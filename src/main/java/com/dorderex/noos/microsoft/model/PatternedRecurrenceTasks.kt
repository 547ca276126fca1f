/*
 * Holds a recurrence pattern together with its task recurrence range.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PatternedRecurrenceTasks(
    val pattern: RecurrencePattern,
    val range: RecurrenceRangeTasks,
)
