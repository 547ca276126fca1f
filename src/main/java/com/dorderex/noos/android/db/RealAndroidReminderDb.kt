/*
 * Reads and writes calendar event reminders through a ContentProviderClient, sending every call to
 * the URI that forSync builds for the account. Events named by sync ids are first turned into a
 * local event id by LocalIdCache and then handled like the local-id calls. Reads wrap each cursor
 * row in RealAndroidReminder and pass it to the caller's mapper, so the mapper sees one row at a
 * time.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import android.provider.CalendarContract.Reminders

/**
 * AndroidReminderDb over CalendarContract.Reminders, writing as the account's sync adapter.
 */
internal class RealAndroidReminderDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidReminderDb {

    /**
     * Selects the reminders whose EVENT_ID equals the local id, reading PROJECTION's columns, and
     * maps each row. The wrapper reads the cursor live, so mapper must copy any values it needs
     * before it returns.
     */
    override fun <T> getReminders(account: Account, eventLocalId: Long, mapper: (AndroidReminder) -> T): List<T> =
        client.query(Reminders.CONTENT_URI.forSync(account), PROJECTION, "${Reminders.EVENT_ID} = ?",
            arrayOf(eventLocalId.toString()), null).mapRows({ RealAndroidReminder(CURSOR_IDENTITY(it)) }, mapper)

    override fun <T> getReminders(account: Account, eventSyncId: String, calendarSyncId: String, mapper: (AndroidReminder) -> T): List<T> =
        getReminders(account, localIdCache.localEventId(account, eventSyncId, calendarSyncId), mapper)

    override fun insert(account: Account, eventSyncId: String, calendarSyncId: String, method: AndroidReminder.ReminderMethod, minutes: Int) {
        client.insert(Reminders.CONTENT_URI.forSync(account), ContentValues().apply {
            put(Reminders.EVENT_ID, localIdCache.localEventId(account, eventSyncId, calendarSyncId))
            put(Reminders.METHOD, method.toValue())
            put(Reminders.MINUTES, minutes)
        })
    }

    override fun update(account: Account, reminderId: Long, newMethod: Optional<AndroidReminder.ReminderMethod>, newMinutes: Optional<Int>) {
        val values = ContentValues()
        if (newMethod.present()) values.put(Reminders.METHOD, (newMethod.get() as DbValue).toValue() as Int)
        if (newMinutes.present()) values.put(Reminders.MINUTES, newMinutes.get() as Int)
        // An update with no columns is never sent, so a call with both Optionals empty does
        // nothing.
        if (values.size() > 0) {
            client.update(Reminders.CONTENT_URI.forSync(account, reminderId.toString()), values, null, null)
        }
    }

    override fun delete(account: Account, id: Long) {
        client.delete(Reminders.CONTENT_URI.forSync(account, id.toString()), null, null)
    }

    /** Reads the current row in PROJECTION's column order. */
    private class RealAndroidReminder(private val cursor: Cursor) : AndroidReminder {
        override val localId: Long get() = cursor.getLong(0)
        override val minutes: Int get() = cursor.getInt(1)
        override val method get() = AndroidReminder.ReminderMethod.from(cursor.getInt(2))
    }

    companion object {
        /**
         * The column order here fixes the indexes 0, 1 and 2 that RealAndroidReminder reads.
         */
        private val PROJECTION = arrayOf(Reminders._ID, Reminders.MINUTES, Reminders.METHOD)
    }
}
