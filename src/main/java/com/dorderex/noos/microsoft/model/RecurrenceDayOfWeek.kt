/*
 * The days of a Graph recurrence pattern, which Moshi sends and reads by constant name.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RecurrenceDayOfWeek { sunday, monday, tuesday, wednesday, thursday, friday, saturday }
