/*
 * Enumerates account kinds, each with a name for display and the fixed set of services that kind
 * can hold.
 */
package com.dorderex.noos.auth

public enum class UserType(
    public val displayableName: String,
    private val supportedServices: Set<UserService>
) {
    /**
     * This and GOOGLE_OPEN_ID grant the same three Google services and differ only in displayable
     * name.
     */
    GOOGLE_PLAY_SERVICES(
        "Google",
        setOf(
            UserService.GOOGLE_CALENDAR,
            UserService.GOOGLE_DRIVE,
            UserService.GOOGLE_TASKS
        )
    ),
    GOOGLE_OPEN_ID(
        "Google Web",
        setOf(
            UserService.GOOGLE_CALENDAR,
            UserService.GOOGLE_DRIVE,
            UserService.GOOGLE_TASKS
        )
    ),
    MICROSOFT_OPEN_ID(
        "Microsoft",
        setOf(
            UserService.MICROSOFT_CALENDAR,
            UserService.MICROSOFT_CALENDAR_SHARED,
            UserService.MICROSOFT_MAILBOX_SETTINGS,
            UserService.MICROSOFT_ONE_DRIVE,
            UserService.MICROSOFT_TASKS,
            UserService.MICROSOFT_TASKS_SHARED
        )
    ),
    DROPBOX("Dropbox", setOf(UserService.DROPBOX_FULL)),
    /**
     * This is the only kind whose services are the CalDAV entries, which carry no provider scope.
     */
    CAL_DAV("CalDAV", setOf(UserService.CALDAV_CALENDAR, UserService.CALDAV_TASKS));
}
