package com.dorderex.noos.android.db

import android.accounts.Account

/**
 * The reminders of an event (CalendarContract.Reminders), found by the event's local id or by its
 * sync id within a calendar sync id.
 */
interface AndroidReminderDb {

    fun <T> getReminders(account: Account, eventLocalId: Long, mapper: (AndroidReminder) -> T): List<T>

    fun <T> getReminders(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        mapper: (AndroidReminder) -> T
    ): List<T>

    fun insert(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        method: AndroidReminder.ReminderMethod,
        minutes: Int
    )

    /**
     * An empty Optional leaves that column as it is.
     */
    fun update(
        account: Account,
        reminderId: Long,
        newMethod: Optional<AndroidReminder.ReminderMethod> = Optional.empty(),
        newMinutes: Optional<Int> = Optional.empty()
    )

    fun delete(account: Account, id: Long)
}
