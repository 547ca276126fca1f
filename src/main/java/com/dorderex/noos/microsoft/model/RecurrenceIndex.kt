/*
 * The week index of a Graph recurrence pattern, first through last, serialized by constant name.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RecurrenceIndex { first, second, third, fourth, last }
