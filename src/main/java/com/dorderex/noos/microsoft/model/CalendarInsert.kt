/*
 * Carries a calendar to create; the JSON adapter skips localId, and hexColor defaults to color's
 * hex.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CalendarInsert(
    @Transient
    val localId: Long? = null,
    val name: String,
    val color: CalendarColor?,
    val hexColor: String? = color?.hex
)
