package com.dorderex.noos.android.db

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
        NONE(0), FREEBUSY(100), READ(200), RESPOND(300), OVERRIDE(400), CONTRIBUTOR(500), EDITOR(600),
        OWNER(700), ROOT(800);

        override fun toValue() = code

        internal companion object {
            /** Unknown codes read as NONE. */
            fun from(value: Int): AccessLevel = values().firstOrNull { it.code == value } ?: NONE
        }
    }
}
