/*
 * Maps calendar rows of the calendar provider to and from AndroidCalendar, marking every call as
 * the account's sync adapter. All reads go through one private query that wraps the cursor in
 * RealAndroidCalendar and hands it to the caller's mapper. Insert and update share the values
 * builder, which sets the sync id columns and clears the dirty flag, so a row written from the
 * server drops out of the dirty list. Insert alone adds the columns set once: sync on, visibility
 * and the allowed lists.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import android.provider.CalendarContract.Calendars

/**
 * AndroidCalendarDb over CalendarContract.Calendars, writing as the account's sync adapter. The
 * sync id is kept in _sync_id and in cal_sync1, which events are matched on.
 */
internal class RealAndroidCalendarDb(private val client: ContentProviderClient) : AndroidCalendarDb {

    /**
     * No sort order is given, so rows come in the provider's order, and a null cursor gives an
     * empty list.
     */
    private fun <T> query(account: Account, selection: String, args: Array<String>, mapper: (AndroidCalendar) -> T): List<T> =
        client.query(Calendars.CONTENT_URI.forSync(account), PROJECTION, selection, args, null).mapRows({ RealAndroidCalendar(CURSOR_IDENTITY(it)) }, mapper)

    /**
     * When several rows carry the sync id, the first one returned is used; with none the result is
     * null.
     */
    override fun <T> getCalendar(account: Account, syncId: String, mapper: (AndroidCalendar) -> T): T? =
        query(account, "${Calendars._SYNC_ID} = ?", arrayOf(syncId), mapper).firstOrNull()

    /**
     * Rows without a sync id are left out, so a calendar created locally and not yet pushed
     * appears only in getDirtyCalendars.
     */
    override fun <T> getSyncableCalendars(account: Account, mapper: (AndroidCalendar) -> T): List<T> =
        query(account, "${Calendars.SYNC_EVENTS} = 1 AND ${Calendars.DELETED} = 0 AND ${Calendars._SYNC_ID} IS NOT NULL",
            arrayOf(), mapper)

    override fun <T> getDirtyCalendars(account: Account, mapper: (AndroidCalendar) -> T): List<T> =
        query(account, "${Calendars.DIRTY} = 1 AND ${Calendars.DELETED} = 0", arrayOf(), mapper)

    /**
     * The !! holds because the selection requires _SYNC_ID IS NOT NULL, so a deleted calendar that
     * was never synced is not reported.
     */
    override fun getDeletedCalendars(account: Account): List<String> =
        query(account, "${Calendars.DELETED} = 1 AND ${Calendars._SYNC_ID} IS NOT NULL", arrayOf()) { it.syncId!! }

    override fun insert(
        account: Account, syncId: String, name: String, color: Int, colorKey: String?,
        accessLevel: AndroidCalendar.AccessLevel, ownerAccount: String, isPrimary: Boolean, calSync2: String?,
        calSync3: String?, displayName: String?, timeZone: String?, visible: Boolean,
        allowedReminders: List<AndroidReminder.ReminderMethod>,
        allowedAvailability: List<AndroidEvent.Availability>, allowedAttendeeTypes: List<AndroidAttendee.AttendeeType>
    ) {
        client.insert(Calendars.CONTENT_URI.forSync(account), values(syncId, name, color, colorKey, accessLevel,
            ownerAccount, isPrimary, calSync2, calSync3, displayName, timeZone).apply {
            // Only insert sets these, so update leaves sync_events, visibility and the allowed
            // lists as they are.
            put(Calendars.SYNC_EVENTS, 1)
            putAsInt(Calendars.VISIBLE, visible)
            // Codes are joined with commas and no spaces, e.g. methods with codes 1 and 2 give
            // "1,2"; an empty list stores an empty string.
            put(Calendars.ALLOWED_REMINDERS, allowedReminders.joinToString(",") { it.toValue().toString() })
            put(Calendars.ALLOWED_AVAILABILITY, allowedAvailability.joinToString(",") { it.toValue().toString() })
            put(Calendars.ALLOWED_ATTENDEE_TYPES, allowedAttendeeTypes.joinToString(",") { it.toValue().toString() })
        })
    }

    override fun update(
        account: Account, syncId: String, localId: Long?, name: String, color: Int, colorKey: String?,
        accessLevel: AndroidCalendar.AccessLevel, ownerAccount: String, isPrimary: Boolean, calSync2: String?,
        calSync3: String?, displayName: String?, timeZone: String?
    ) {
        val values = values(syncId, name, color, colorKey, accessLevel, ownerAccount, isPrimary, calSync2, calSync3,
            displayName, timeZone)
        // With localId the row is found by its Uri, so a calendar created without a sync id gets
        // syncId through values(). Without localId, only rows that already carry syncId match, and
        // if none do, nothing is written.
        if (localId != null) {
            client.update(Calendars.CONTENT_URI.forSync(account, localId.toString()), values, null, null)
        } else {
            client.update(Calendars.CONTENT_URI.forSync(account), values, "${Calendars._SYNC_ID} = ?", arrayOf(syncId))
        }
    }

    private fun values(
        syncId: String, name: String, color: Int, colorKey: String?, accessLevel: AndroidCalendar.AccessLevel,
        ownerAccount: String, isPrimary: Boolean, calSync2: String?, calSync3: String?, displayName: String?,
        timeZone: String?
    ) = ContentValues().apply {
        put(Calendars._SYNC_ID, syncId)
        put(Calendars.CAL_SYNC1, syncId)
        put(Calendars.CAL_SYNC2, calSync2)
        put(Calendars.CAL_SYNC3, calSync3)
        put(Calendars.NAME, name)
        put(Calendars.CALENDAR_DISPLAY_NAME, displayName ?: name)
        put(Calendars.CALENDAR_TIME_ZONE, timeZone)
        put(Calendars.CALENDAR_COLOR, color)
        put(Calendars.CALENDAR_COLOR_KEY, colorKey)
        put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel.toValue())
        put(Calendars.OWNER_ACCOUNT, ownerAccount)
        putAsInt(Calendars.IS_PRIMARY, isPrimary)
        // Clearing DIRTY is what takes the row out of getDirtyCalendars after a server write.
        put(Calendars.DIRTY, 0)
    }

    override fun delete(account: Account, syncId: String) {
        // Matches on sync id only, so a calendar without one cannot be removed this way.
        client.delete(Calendars.CONTENT_URI.forSync(account), "${Calendars._SYNC_ID} = ?", arrayOf(syncId))
    }

    /**
     * With ids ["a", "b"] the selection ends "NOT IN (?,?)" with args ["a", "b"]. The IS NOT NULL
     * part keeps calendars that have no sync id.
     */
    override fun deleteEverythingExcept(account: Account, ids: List<String>) {
        client.delete(Calendars.CONTENT_URI.forSync(account),
            buildNotInSelection("${Calendars._SYNC_ID} IS NOT NULL AND ${Calendars._SYNC_ID} NOT IN (", ids.size),
            ids.toTypedArray())
    }

    /** Reads the current row in PROJECTION's column order. */
    private class RealAndroidCalendar(private val cursor: Cursor) : AndroidCalendar {
        override val localId: Long get() = cursor.getLong(0)
        override val syncId: String? get() = cursor.getString(1)
        /**
         * Falls back to the display name, then to an empty string, so name is never null.
         */
        override val name: String get() = cursor.getString(2) ?: cursor.getString(3).orEmpty()
        override val displayName: String? get() = cursor.getString(3)
        /**
         * location is read, but neither insert nor update writes it.
         */
        override val location: String? get() = cursor.getString(4)
        override val timeZone: String? get() = cursor.getString(5)
        override val calSync2: String? get() = cursor.getString(6)
        override val colorKey: String? get() = cursor.getString(7)
        override val color: Int get() = cursor.getInt(8)
        override val accessLevel get() = AndroidCalendar.AccessLevel.from(cursor.getInt(9))
    }

    companion object {
        /**
         * The order fixes the indices RealAndroidCalendar reads: _ID is 0 and
         * CALENDAR_ACCESS_LEVEL is 9.
         */
        private val PROJECTION = arrayOf(
            Calendars._ID, Calendars._SYNC_ID, Calendars.NAME, Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.CALENDAR_LOCATION, Calendars.CALENDAR_TIME_ZONE, Calendars.CAL_SYNC2,
            Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL
        )
    }
}
