/*
 * Declares reads and writes on stored events for one Account and calendar, addressing rows by sync
 * ids plus an optional local id. Every full read takes a mapper that turns each AndroidEvent into
 * the caller's type. Single reads return nullable results, and list reads may hold null entries.
 * Writes come in two overload pairs, a generic insert and update and a Microsoft form whose own
 * comments say where its extra fields go. Deletes are split by purpose, from one row to a whole
 * calendar.
 */
package com.dorderex.noos.android.db

import android.accounts.Account

interface AndroidEventDb {

    /**
     * The result is T?, so a null can mean either no result or a mapper that returned null; only a
     * non-null T keeps the two apart.
     */
    fun <T> getEvent(
        account: Account,
        syncId: String,
        calendarSyncId: String,
        mapper: (AndroidEvent) -> T
    ): T?

    fun <T> getMaster(
        account: Account,
        originalSyncId: String,
        calendarSyncId: String,
        mapper: (AndroidEvent) -> T
    ): T?

    fun <T> getException(
        account: Account,
        originalSyncId: String,
        calendarSyncId: String,
        originalInstanceTime: Long,
        mapper: (AndroidEvent) -> T
    ): T?

    fun <T> getExceptions(
        account: Account,
        originalSyncId: String,
        calendarSyncId: String,
        mapper: (AndroidEvent) -> T
    ): List<T?>

    /**
     * The only filters are account and calendar, so the call covers the whole calendar rather than
     * one series as getExceptions does. Entries are typed T? and may be null, so callers filter
     * before use.
     */
    fun <T> getDirtyEvents(
        account: Account,
        calendarSyncId: String,
        mapper: (AndroidEvent) -> T
    ): List<T?>

    /**
     * Returns bare strings and takes no mapper, so no event fields come back.
     */
    fun getDeletedEvents(
        account: Account,
        calendarSyncId: String
    ): List<String>

    /**
     * Each Pair's second string is nullable, so an entry can arrive without it and callers must
     * handle that case.
     */
    fun getDeletedEventsWithEtag(
        account: Account,
        calendarSyncId: String
    ): List<Pair<String, String?>>

    /**
     * Only account, syncId, calendarSyncId, allDay, dtstart and timezone have no default, so
     * timezone must be passed even when null. Unset enums default to TENTATIVE, DEFAULT and BUSY,
     * and the guest flags default to false. The Microsoft insert requires startTimeZone instead,
     * so naming timezone or startTimeZone decides which overload a call binds to.
     */
    fun insert(
        account: Account,
        syncId: String,
        calendarSyncId: String,
        allDay: Boolean,
        dtstart: Long,
        dtend: Long? = null,
        duration: String? = null,
        rdate: String? = null,
        rrule: String? = null,
        exdate: String? = null,
        exrule: String? = null,
        originalSyncId: String? = null,
        originalInstanceTime: Long? = null,
        originalAllDay: Boolean? = null,
        timezone: String?,
        endTimezone: String? = null,
        title: String? = null,
        location: String? = null,
        description: String? = null,
        color: Int? = null,
        colorKey: String? = null,
        organizer: String? = null,
        status: AndroidEvent.Status = AndroidEvent.Status.TENTATIVE,
        accessLevel: AndroidEvent.AccessLevel = AndroidEvent.AccessLevel.DEFAULT,
        availability: AndroidEvent.Availability = AndroidEvent.Availability.BUSY,
        guestsCanInviteOthers: Boolean = false,
        guestsCanModify: Boolean = false,
        guestsCanSeeGuests: Boolean = false,
        syncData1: String? = null,
        syncData2: String? = null,
        syncData3: String? = null,
        syncData4: String? = null,
        syncData5: String? = null,
        syncData6: String? = null,
        syncData7: String? = null,
        syncData8: String? = null,
        syncData9: String? = null,
        syncData10: String? = null
    )

    /**
     * allDay and dtstart wrap non-null types, so they can be changed but never cleared, while
     * every other field takes a nullable value. Both update overloads give every parameter after
     * calendarSyncId a default. A call such as update(a, "x", "c") therefore matches both and will
     * not compile. Name syncId or eventSyncId, or a field unique to one form such as title or
     * newTitle.
     */
    fun update(
        account: Account,
        syncId: String,
        calendarSyncId: String,
        localId: Long? = null,
        allDay: Optional<Boolean> = Optional.empty(),
        dtstart: Optional<Long> = Optional.empty(),
        dtend: Optional<Long?> = Optional.empty(),
        duration: Optional<String?> = Optional.empty(),
        rdate: Optional<String?> = Optional.empty(),
        rrule: Optional<String?> = Optional.empty(),
        exdate: Optional<String?> = Optional.empty(),
        exrule: Optional<String?> = Optional.empty(),
        originalSyncId: Optional<String?> = Optional.empty(),
        originalInstanceTime: Optional<Long?> = Optional.empty(),
        originalAllDay: Optional<Boolean?> = Optional.empty(),
        timezone: Optional<String?> = Optional.empty(),
        endTimezone: Optional<String?> = Optional.empty(),
        title: Optional<String?> = Optional.empty(),
        location: Optional<String?> = Optional.empty(),
        description: Optional<String?> = Optional.empty(),
        color: Optional<Int?> = Optional.empty(),
        colorKey: Optional<String?> = Optional.empty(),
        organizer: Optional<String?> = Optional.empty(),
        status: Optional<AndroidEvent.Status?> = Optional.empty(),
        accessLevel: Optional<AndroidEvent.AccessLevel?> = Optional.empty(),
        availability: Optional<AndroidEvent.Availability?> = Optional.empty(),
        guestsCanInviteOthers: Optional<Boolean?> = Optional.empty(),
        guestsCanModify: Optional<Boolean?> = Optional.empty(),
        guestsCanSeeGuests: Optional<Boolean?> = Optional.empty(),
        syncData1: Optional<String?> = Optional.empty(),
        syncData2: Optional<String?> = Optional.empty(),
        syncData3: Optional<String?> = Optional.empty(),
        syncData4: Optional<String?> = Optional.empty(),
        syncData5: Optional<String?> = Optional.empty(),
        syncData6: Optional<String?> = Optional.empty(),
        syncData7: Optional<String?> = Optional.empty(),
        syncData8: Optional<String?> = Optional.empty(),
        syncData9: Optional<String?> = Optional.empty(),
        syncData10: Optional<String?> = Optional.empty()
    )

    /**
     * The Microsoft form of insert: eventSyncId is the row's sync id, seriesMasterId the master's,
     * categoryId/categoryColor the event color key and value; syncId and eventChangeKey are kept
     * in sync data columns.
     */
    fun insert(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        allDay: Boolean,
        dtstart: Long,
        dtend: Long? = null,
        duration: String? = null,
        rdate: String? = null,
        rrule: String? = null,
        exdate: String? = null,
        exrule: String? = null,
        seriesMasterId: String? = null,
        originalInstanceMillis: Long? = null,
        originalAllDay: Boolean? = null,
        startTimeZone: String?,
        endTimeZone: String? = null,
        title: String? = null,
        location: String? = null,
        description: String? = null,
        categoryColor: Int? = null,
        categoryId: String? = null,
        organizer: String? = null,
        status: AndroidEvent.Status = AndroidEvent.Status.TENTATIVE,
        accessLevel: AndroidEvent.AccessLevel = AndroidEvent.AccessLevel.DEFAULT,
        availability: AndroidEvent.Availability = AndroidEvent.Availability.BUSY,
        isCreatedByUs: Boolean = false,
        streaming: Boolean = false,
        streamDynamic: Boolean = false,
        syncId: String? = null,
        eventChangeKey: String? = null
    )

    /**
     * The Microsoft form of update: the row is localId when given, else eventSyncId in
     * calendarSyncId. An empty Optional leaves that column as it is.
     */
    fun update(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        localId: Long? = null,
        newEventSyncId: Optional<String?> = Optional.empty(),
        newEventChangeKey: Optional<String?> = Optional.empty(),
        newAllDay: Optional<Boolean> = Optional.empty(),
        newDtstart: Optional<Long> = Optional.empty(),
        newDtend: Optional<Long?> = Optional.empty(),
        newDuration: Optional<String?> = Optional.empty(),
        newRdate: Optional<String?> = Optional.empty(),
        newRrule: Optional<String?> = Optional.empty(),
        newExdate: Optional<String?> = Optional.empty(),
        newExrule: Optional<String?> = Optional.empty(),
        newSeriesMasterId: Optional<String?> = Optional.empty(),
        newOriginalInstanceMillis: Optional<Long?> = Optional.empty(),
        newOriginalAllDay: Optional<Boolean?> = Optional.empty(),
        newStartTimeZone: Optional<String?> = Optional.empty(),
        newEndTimeZone: Optional<String?> = Optional.empty(),
        newTitle: Optional<String?> = Optional.empty(),
        newLocation: Optional<String?> = Optional.empty(),
        newDescription: Optional<String?> = Optional.empty(),
        newCategoryColor: Optional<Int?> = Optional.empty(),
        newCategoryId: Optional<String?> = Optional.empty(),
        newOrganizer: Optional<String?> = Optional.empty(),
        newStatus: Optional<AndroidEvent.Status?> = Optional.empty(),
        newAccessLevel: Optional<AndroidEvent.AccessLevel?> = Optional.empty(),
        newAvailability: Optional<AndroidEvent.Availability?> = Optional.empty(),
        setCreatedByUs: Optional<Boolean> = Optional.empty(),
        setUpdated: Optional<Boolean> = Optional.empty(),
        setDirty: Optional<Boolean> = Optional.empty()
    )

    /**
     * delete and deleteCalDav take the same three arguments, so only the method name decides which
     * removal runs.
     */
    fun delete(
        account: Account,
        syncId: String,
        calendarSyncId: String
    )

    fun deleteCalDav(
        account: Account,
        syncId: String,
        calendarSyncId: String
    )

    /**
     * Unlike getException, originalInstanceTime comes before calendarSyncId here. The two types
     * differ, so a swapped positional call fails to compile rather than passing wrong values.
     */
    fun deletePseudoInstance(
        account: Account,
        originalSyncId: String,
        originalInstanceTime: Long,
        calendarSyncId: String
    )

    /**
     * Takes no instance time, unlike deletePseudoInstance, so a call is scoped only by masterId
     * and calendar.
     */
    fun deleteCancelledExceptions(
        account: Account,
        masterId: String,
        calendarSyncId: String
    )

    /**
     * The calendar parameter here is named calendarId, not calendarSyncId as elsewhere, so
     * named-argument callers must use this name.
     */
    fun deleteEverythingExcept(account: Account, ids: List<String>, calendarId: String)
}
