/*
 * Holds one calendar read from JSON through a Moshi-generated adapter; only owner may be null or
 * absent.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Calendar(
    val id: String,
    val changeKey: String,
    val name: String,
    val color: CalendarColor,
    val hexColor: String,
    val owner: EmailAddress?,
    val isDefaultCalendar: Boolean,
    val canViewPrivateItems: Boolean,
    val canEdit: Boolean,
    val canShare: Boolean,
    val isSharedWithMe: Boolean
)
