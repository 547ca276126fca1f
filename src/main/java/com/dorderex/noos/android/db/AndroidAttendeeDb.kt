package com.dorderex.noos.android.db

import android.accounts.Account

/**
 * The attendees of an event, found by its local id or by its sync id within a calendar sync id.
 */
interface AndroidAttendeeDb {

    fun <T> getAttendees(account: Account, eventLocalId: Long, mapper: (AndroidAttendee) -> T): List<T>

    fun <T> getAttendees(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        mapper: (AndroidAttendee) -> T
    ): List<T>

    fun insert(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        email: String?,
        relationship: AndroidAttendee.Relationship,
        status: AndroidAttendee.AttendeeStatus,
        type: AndroidAttendee.AttendeeType,
        name: String?
    )

    /**
     * An empty Optional leaves that column as it is.
     */
    fun update(
        account: Account,
        id: Long,
        newEmail: Optional<String?> = Optional.empty(),
        newRelationship: Optional<AndroidAttendee.Relationship> = Optional.empty(),
        newStatus: Optional<AndroidAttendee.AttendeeStatus> = Optional.empty(),
        newType: Optional<AndroidAttendee.AttendeeType> = Optional.empty(),
        newName: Optional<String?> = Optional.empty()
    )

    fun delete(account: Account, id: Long)
}
