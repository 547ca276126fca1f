/*
 * Pairs a recurrence pattern with the range it applies over.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PatternedRecurrence(val pattern: RecurrencePattern, val range: RecurrenceRange)
