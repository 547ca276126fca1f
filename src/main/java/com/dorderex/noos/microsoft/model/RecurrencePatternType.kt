/*
 * The kinds of Graph recurrence pattern, daily through relativeYearly, each sent and read under
 * its constant name.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RecurrencePatternType { daily, weekly, absoluteMonthly, relativeMonthly, absoluteYearly, relativeYearly }
