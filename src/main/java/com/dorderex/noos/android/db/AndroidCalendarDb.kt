package com.dorderex.noos.android.db

import android.accounts.Account

/**
 * The account's calendars, each found by its sync id.
 */
interface AndroidCalendarDb {

    fun <T> getCalendar(account: Account, syncId: String, mapper: (AndroidCalendar) -> T): T?

    /** Calendars that take part in syncing and are not deleted. */
    fun <T> getSyncableCalendars(account: Account, mapper: (AndroidCalendar) -> T): List<T>

    /** Calendars the app changed or created (no sync id yet), not deleted. */
    fun <T> getDirtyCalendars(account: Account, mapper: (AndroidCalendar) -> T): List<T>

    /** Sync ids of the calendars the app deleted. */
    fun getDeletedCalendars(account: Account): List<String>

    /**
     * Writes a calendar from the server: it syncs and is clean. The display name defaults to the
     * name. The allowed lists are stored as comma-separated codes.
     */
    fun insert(
        account: Account,
        syncId: String,
        name: String,
        color: Int,
        colorKey: String?,
        accessLevel: AndroidCalendar.AccessLevel,
        ownerAccount: String,
        isPrimary: Boolean,
        calSync2: String?,
        calSync3: String? = null,
        displayName: String? = null,
        timeZone: String? = null,
        visible: Boolean = true,
        allowedReminders: List<AndroidReminder.ReminderMethod>,
        allowedAvailability: List<AndroidEvent.Availability>,
        allowedAttendeeTypes: List<AndroidAttendee.AttendeeType>
    )

    /**
     * Rewrites the row localId, or else the row syncId, with the server's copy and leaves it clean.
     * The display name defaults to the name.
     */
    fun update(
        account: Account,
        syncId: String,
        localId: Long? = null,
        name: String,
        color: Int,
        colorKey: String?,
        accessLevel: AndroidCalendar.AccessLevel,
        ownerAccount: String,
        isPrimary: Boolean,
        calSync2: String?,
        calSync3: String? = null,
        displayName: String? = null,
        timeZone: String? = null
    )

    /** Deletes the calendar and its events. */
    fun delete(account: Account, syncId: String)

    /** ids is a keep list: every other synced calendar of the account goes, with its events. */
    fun deleteEverythingExcept(account: Account, ids: List<String>)
}
