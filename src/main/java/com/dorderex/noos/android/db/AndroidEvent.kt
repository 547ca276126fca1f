package com.dorderex.noos.android.db

interface AndroidEvent {
    val localId: Long
    val syncId: String?
    val dtstart: Long
    val dtend: Long?
    val duration: String?
    val rdate: String?
    val rrule: String?
    val exdate: String?
    val exrule: String?
    val allDay: Boolean
    /**
     * Set on an exception. originalSyncId names the master event, and originalInstanceTime names
     * the occurrence it replaces.
     */
    val originalSyncId: String?
    val originalInstanceTime: Long?
    val originalAllDay: Boolean?
    val timezone: String
    val endTimezone: String?
    val title: String?
    val location: String?
    val description: String?
    val color: Int?
    val colorKey: String?
    val status: Status
    val accessLevel: AccessLevel
    val availability: Availability
    val guestsCanInviteOthers: Boolean
    val guestsCanModify: Boolean
    val guestsCanSeeGuests: Boolean
    val syncData2: String?
    val syncData3: String?
    /**
     * The server's version tag of the event (Microsoft changeKey), kept where syncData2 is.
     */
    val eventChangeKey: String?

    enum class Status : DbValue {
        TENTATIVE,
        CONFIRMED,
        CANCELLED;

        // These integers are what gets stored. from() must map each one back to the same constant,
        // so change both together.
        override fun toValue() = when (this) {
            TENTATIVE -> 0
            CONFIRMED -> 1
            CANCELLED -> 2
        }

        internal companion object {

            /**
             * Unknown codes, e.g. 7, read as CONFIRMED rather than failing.
             */
            fun from(value: Int): Status = when (value) {
                0 -> TENTATIVE
                1 -> CONFIRMED
                2 -> CANCELLED
                else -> CONFIRMED
            }
        }
    }

    enum class AccessLevel : DbValue {
        DEFAULT,
        CONFIDENTIAL,
        PRIVATE,
        PUBLIC;

        override fun toValue() = when (this) {
            DEFAULT -> 0
            CONFIDENTIAL -> 1
            PRIVATE -> 2
            PUBLIC -> 3
        }

        internal companion object {

            /**
             * Any code outside 0..3 reads as DEFAULT.
             */
            fun from(value: Int): AccessLevel = when (value) {
                0 -> DEFAULT
                1 -> CONFIDENTIAL
                2 -> PRIVATE
                3 -> PUBLIC
                else -> DEFAULT
            }
        }
    }

    enum class Availability : DbValue {
        BUSY,
        FREE,
        TENTATIVE,
        OUT_OF_OFFICE,
        WORKING_ELSEWHERE,
        UNKNOWN;

        override fun toValue() = when (this) {
            BUSY -> 0
            FREE -> 1
            TENTATIVE -> 2
            OUT_OF_OFFICE -> 3
            WORKING_ELSEWHERE -> 4
            UNKNOWN -> 5
        }

        internal companion object {

            /**
             * Codes outside 0..5 read as BUSY, which is also the insert default.
             */
            fun from(value: Int): Availability = when (value) {
                0 -> BUSY
                1 -> FREE
                2 -> TENTATIVE
                3 -> OUT_OF_OFFICE
                4 -> WORKING_ELSEWHERE
                5 -> UNKNOWN
                else -> BUSY
            }
        }
    }
}
