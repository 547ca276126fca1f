package com.dorderex.noos.android.db

/**
 * One row of CalendarContract.Attendees. The enums store the CalendarContract codes.
 */
interface AndroidAttendee {
    val id: Long
    val email: String?
    val name: String?
    val relationship: Relationship
    val status: AttendeeStatus
    val type: AttendeeType

    enum class Relationship : DbValue {
        NONE, ATTENDEE, ORGANIZER, PERFORMER, SPEAKER;

        override fun toValue() = ordinal

        internal companion object {
            /** Unknown codes read as NONE. */
            fun from(value: Int): Relationship = values().getOrElse(value) { NONE }
        }
    }

    enum class AttendeeStatus : DbValue {
        NONE, ACCEPTED, DECLINED, INVITED, TENTATIVE;

        override fun toValue() = ordinal

        internal companion object {
            /** Unknown codes read as NONE. */
            fun from(value: Int): AttendeeStatus = values().getOrElse(value) { NONE }
        }
    }

    enum class AttendeeType : DbValue {
        NONE, REQUIRED, OPTIONAL, RESOURCE;

        override fun toValue() = ordinal

        internal companion object {
            /** Unknown codes read as NONE. */
            fun from(value: Int): AttendeeType = values().getOrElse(value) { NONE }
        }
    }
}
