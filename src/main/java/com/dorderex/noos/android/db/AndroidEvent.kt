/*
 * Exposes an event's calendar fields as read-only properties, with three nested enums that
 * translate the integer columns of CalendarContract.Events. Each enum's toValue gives the int to
 * write, and its internal from reads an int back. from never throws, because any unrecognized int
 * maps to a fixed fallback, so a round trip is exact only for the listed values.
 */
package com.dorderex.noos.android.db

import android.provider.CalendarContract.Events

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

        // Status.CANCELLED pairs with the platform constant spelled STATUS_CANCELED, so matching
        // by name across the two fails.
        override fun toValue() = when (this) {
            TENTATIVE -> Events.STATUS_TENTATIVE
            CONFIRMED -> Events.STATUS_CONFIRMED
            CANCELLED -> Events.STATUS_CANCELED
        }

        // internal limits from to this module, so other modules can write these values through
        // toValue but cannot parse them.
        internal companion object {

            /**
             * Any int outside the three constants reads as CONFIRMED, even though insert defaults
             * to TENTATIVE, so an unknown status and an unset one come back differently.
             */
            fun from(value: Int): Status = when (value) {
                Events.STATUS_TENTATIVE -> TENTATIVE
                Events.STATUS_CONFIRMED -> CONFIRMED
                Events.STATUS_CANCELED -> CANCELLED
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
            DEFAULT -> Events.ACCESS_DEFAULT
            CONFIDENTIAL -> Events.ACCESS_CONFIDENTIAL
            PRIVATE -> Events.ACCESS_PRIVATE
            PUBLIC -> Events.ACCESS_PUBLIC
        }

        internal companion object {

            /**
             * Unknown ints fall back to DEFAULT, the same level insert uses when none is given.
             */
            fun from(value: Int): AccessLevel = when (value) {
                Events.ACCESS_DEFAULT -> DEFAULT
                Events.ACCESS_CONFIDENTIAL -> CONFIDENTIAL
                Events.ACCESS_PRIVATE -> PRIVATE
                Events.ACCESS_PUBLIC -> PUBLIC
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

        /**
         * OUT_OF_OFFICE, WORKING_ELSEWHERE and UNKNOWN have no constant here and are written as
         * the raw ints 3, 4 and 5.
         */
        override fun toValue() = when (this) {
            BUSY -> Events.AVAILABILITY_BUSY
            FREE -> Events.AVAILABILITY_FREE
            TENTATIVE -> Events.AVAILABILITY_TENTATIVE
            OUT_OF_OFFICE -> 3
            WORKING_ELSEWHERE -> 4
            UNKNOWN -> 5
        }

        internal companion object {

            /**
             * The raw ints must match toValue exactly, or those three values would not survive a
             * round trip; any other int reads as BUSY, insert's default.
             */
            fun from(value: Int): Availability = when (value) {
                Events.AVAILABILITY_BUSY -> BUSY
                Events.AVAILABILITY_FREE -> FREE
                Events.AVAILABILITY_TENTATIVE -> TENTATIVE
                3 -> OUT_OF_OFFICE
                4 -> WORKING_ELSEWHERE
                5 -> UNKNOWN
                else -> BUSY
            }
        }
    }
}
