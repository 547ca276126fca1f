package com.dorderex.noos.android.db

import android.provider.CalendarContract.Calendars

/**
 * One row of CalendarContract.Calendars. name is the server's name, displayName what the user sees
 * (they differ after a local rename); calSync2 holds the server's version tag.
 */
interface AndroidCalendar {
    val localId: Long
    val syncId: String?
    val name: String
    val displayName: String?
    val location: String?
    val timeZone: String?
    val calSync2: String?
    val colorKey: String?
    val color: Int
    val accessLevel: AccessLevel

    /**
     * CalendarContract's access levels; toValue is the stored code.
     */
    enum class AccessLevel(private val code: Int) : DbValue {
        NONE(Calendars.CAL_ACCESS_NONE), FREEBUSY(Calendars.CAL_ACCESS_FREEBUSY), READ(Calendars.CAL_ACCESS_READ),
        RESPOND(Calendars.CAL_ACCESS_RESPOND), OVERRIDE(Calendars.CAL_ACCESS_OVERRIDE),
        CONTRIBUTOR(Calendars.CAL_ACCESS_CONTRIBUTOR), EDITOR(Calendars.CAL_ACCESS_EDITOR),
        OWNER(Calendars.CAL_ACCESS_OWNER), ROOT(Calendars.CAL_ACCESS_ROOT);

        override fun toValue() = code

        internal companion object {
            /** Unknown codes read as NONE. */
            fun from(value: Int): AccessLevel = values().firstOrNull { it.code == value } ?: NONE
        }
    }
}
