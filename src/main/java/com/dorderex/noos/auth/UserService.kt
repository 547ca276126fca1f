/*
 * Lists every service an account can be granted, each paired with the scope string used to request
 * it. The CalDAV entries use plain identifiers instead of provider scopes.
 */
package com.dorderex.noos.auth

public enum class UserService(public val scope: String) {
    GOOGLE_CALENDAR("https://www.googleapis.com/auth/calendar"),
    GOOGLE_DRIVE("https://www.googleapis.com/auth/drive"),
    GOOGLE_TASKS("https://www.googleapis.com/auth/tasks"),
    MICROSOFT_CALENDAR("Calendars.ReadWrite"),
    MICROSOFT_CALENDAR_SHARED("Calendars.ReadWrite.Shared"),
    MICROSOFT_MAILBOX_SETTINGS("MailboxSettings.ReadWrite"),
    MICROSOFT_ONE_DRIVE("Files.ReadWrite"),
    MICROSOFT_TASKS("Tasks.ReadWrite"),
    MICROSOFT_TASKS_SHARED("Tasks.ReadWrite.Shared"),
    DROPBOX_FULL("https://www.dropbox.com/oauth2"),
    CALDAV_CALENDAR("cal_dav_calendar"),
    CALDAV_TASKS("cal_dav_tasks");

    public companion object {
        /**
         * Scans all entries in order and returns null for any scope that no entry declares.
         * Matching is exact and case-sensitive.
         */
        public fun fromScope(scope: String): UserService? = values().firstOrNull { it.scope == scope }
    }
}
