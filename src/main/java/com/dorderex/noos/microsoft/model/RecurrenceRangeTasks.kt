package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * The range of a task recurrence; only its type is sent and read.
 */
@JsonClass(generateAdapter = true)
data class RecurrenceRangeTasks(val type: RecurrenceRangeType)
