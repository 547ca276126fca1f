package com.dorderex.noos.google.model

import com.squareup.moshi.JsonClass

/**
 * A Google Calendar calendarList entry. The parameter order is the one CalendarJsonAdapter builds
 * it with; absent flags are false and an absent summary is empty.
 */
@JsonClass(generateAdapter = true)
data class Calendar(
    val id: String,
    val etag: String,
    val deleted: Boolean = false,
    val hidden: Boolean = false,
    val summary: String = "",
    val description: String?,
    val location: String?,
    val timeZone: String?,
    val summaryOverride: String?,
    val colorId: String?,
    val backgroundColor: String?,
    val foregroundColor: String?,
    val primary: Boolean = false,
    val selected: Boolean = false,
    val accessRole: AccessRole = AccessRole.reader,
) {
    /**
     * Constant names are the JSON strings.
     */
    @JsonClass(generateAdapter = false)
    enum class AccessRole { freeBusyReader, reader, writer, owner }
}
