/*
 * Derives Android calendar settings from a Microsoft calendar model: an access level from its
 * permission flags, a color key and ARGB value from its hex and named colors, and fixed lists of
 * accepted attendee types, availability values and reminder methods. A blank hex color with the
 * color name "auto" marks an auto-colored calendar.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.AndroidAttendee
import com.dorderex.noos.android.db.AndroidCalendar
import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.android.db.AndroidReminder
import com.dorderex.noos.android.google.db.asColor
import com.dorderex.noos.microsoft.model.Calendar
import com.dorderex.noos.microsoft.model.CalendarColor

internal fun Calendar.isAutoColorCalendar() = color.name == "auto" && hexColor.isBlank()

internal val Calendar.toAutoColorCalendar: String
    get() = if (isAutoColorCalendar()) "autoColorCalendar" else ""

internal val ALLOWED_ATTENDEE_TYPES = listOf(
        AndroidAttendee.AttendeeType.REQUIRED,
        AndroidAttendee.AttendeeType.OPTIONAL,
        AndroidAttendee.AttendeeType.RESOURCE
)

internal val ALLOWED_AVAILABILITY = listOf(
        AndroidEvent.Availability.BUSY,
        AndroidEvent.Availability.FREE,
        AndroidEvent.Availability.TENTATIVE,
        AndroidEvent.Availability.OUT_OF_OFFICE,
        AndroidEvent.Availability.WORKING_ELSEWHERE,
        AndroidEvent.Availability.UNKNOWN
)

internal val ALLOWED_REMINDER_METHODS = listOf(
        AndroidReminder.ReminderMethod.ALERT
)

/**
 * Checks run in order and the first match wins, so a calendar that cannot be edited is always
 * READ, and an editable one not shared with me is OWNER.
 */
internal val Calendar.accessLevel: AndroidCalendar.AccessLevel
    get() {
        if (!canEdit) return AndroidCalendar.AccessLevel.READ
        if (!isSharedWithMe) return AndroidCalendar.AccessLevel.OWNER
        if (canShare) return AndroidCalendar.AccessLevel.EDITOR
        if (canEdit) return AndroidCalendar.AccessLevel.CONTRIBUTOR
        if (canViewPrivateItems) return AndroidCalendar.AccessLevel.READ
        return AndroidCalendar.AccessLevel.FREEBUSY
    }

/**
 * A hex color that differs from the named color's hex, or an auto color with no hex, yields no
 * key.
 */
internal val Calendar.colorKey: String?
    get() = when {
        !hexColor.isBlank() && hexColor != color.hex -> null
        hexColor.isBlank() && color.name == "auto" -> null
        else -> color.name
    }

/**
 * A non-blank hex color wins; asColor needs a leading '#' and 7 or 9 characters, and a 7-character
 * value is made fully opaque.
 */
internal val Calendar.colorValue: Int
    get() {
        return if (hexColor.isBlank()) color.hex?.asColor() ?: CalendarColor.lightBlue.hex!!.asColor()
        else hexColor.asColor()
    }
