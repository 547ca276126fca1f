/*
 * How a Graph recurrence range ends: at a date, never, or after a count, serialized by name.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RecurrenceRangeType { endDate, noEnd, numbered }
