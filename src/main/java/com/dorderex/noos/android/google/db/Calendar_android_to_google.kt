package com.dorderex.noos.android.google.db

import com.dorderex.noos.android.db.AndroidCalendar
import com.dorderex.noos.google.model.CalendarInsert
import com.dorderex.noos.google.model.CalendarUpdate

fun AndroidCalendar.toInsert() = CalendarInsert(
        id = localId,
        summary = name,
        null,
        location = location,
        timeZone = timeZone)

fun AndroidCalendar.toUpdate(): CalendarUpdate {
    val update = CalendarUpdate(syncId = syncId, etag = calSync2)

    // The override is sent only when the user renamed the calendar locally; otherwise it is
    // cleared.
    if (name != displayName) {
        update.summaryOverride(displayName)
    } else {
        update.summaryOverride(null)
    }

    // A known palette key wins over the raw ARGB color.
    if (colorKey != null) {
        update.colorId(colorKey)
    } else {
        update.backgroundColor(color.toHexColor())
    }

    return update
}

@Suppress("MagicNumber")
fun Int.toHexColor(): String {
    // Only the RGB bits are kept, so the alpha byte never reaches the value formatted below.
    val col = this and 0xFFFFFF
    // The masked value formats to six hex digits: 0xFF3366CC gives "3366CC", then "#3366CC".
    return "#" + "%06X".format(col).takeLast(6)
}
