/*
 * Reads and writes one account's calendar events as its sync adapter, scoping each call to the
 * calendar's local id, which calendarId fetches from the LocalIdCache every time. Reads share one
 * query path that wraps the cursor in RealAndroidEvent and hands it to the caller's mapper. There
 * are two writer pairs: a generic insert and update that take ten sync_data values, and a
 * named-field pair that places its fields in fixed sync_data columns. Each builds ContentValues,
 * adds the shared event columns through putEvent or putEventOptionals, and writes through one
 * insert or through updateRow. Deletes cover single rows, a series with its exceptions, exception
 * markers and pruning against a keep list.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.provider.CalendarContract.Events

/**
 * AndroidEventDb over CalendarContract.Events, writing as the account's sync adapter. A calendar
 * sync id is turned into the calendar's local id through the LocalIdCache. The server's version tag
 * (Google etag, Microsoft changeKey) is sync_data2; the Microsoft syncId, created-by-us, streaming,
 * stream-dynamic and updated flags are sync_data1, 5, 6, 7 and 8.
 */
internal class RealAndroidEventDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidEventDb {

    // The wrapper follows the cursor, so the mapper must copy values out.
    private fun <T> query(account: Account, selection: String, args: Array<String>, mapper: (AndroidEvent) -> T): List<T> =
        client.query(Events.CONTENT_URI.forSync(account), PROJECTION, selection, args, null).mapRows({ RealAndroidEvent(CURSOR_IDENTITY(it)) }, mapper)

    /**
     * Calls the cache on every use and turns the local id into text for the selection args.
     */
    private fun calendarId(account: Account, calendarSyncId: String) =
        localIdCache.localCalendarId(account, calendarSyncId).toString()

    /**
     * No order is given, so when several rows match, the first one the provider returns wins; with
     * none the result is null.
     */
    override fun <T> getEvent(account: Account, syncId: String, calendarSyncId: String, mapper: (AndroidEvent) -> T): T? =
        query(account, "${Events._SYNC_ID} = ? AND ${Events.CALENDAR_ID} = ?",
            arrayOf(syncId, calendarId(account, calendarSyncId)), mapper).firstOrNull()

    /**
     * A master is found by its own sync id, so this is getEvent's query run with the original sync
     * id.
     */
    override fun <T> getMaster(account: Account, originalSyncId: String, calendarSyncId: String, mapper: (AndroidEvent) -> T): T? =
        getEvent(account, originalSyncId, calendarSyncId, mapper)

    /**
     * The instance time is passed as its decimal text and must equal the stored value exactly; the
     * first matching row wins.
     */
    override fun <T> getException(
        account: Account,
        originalSyncId: String,
        calendarSyncId: String,
        originalInstanceTime: Long,
        mapper: (AndroidEvent) -> T
    ): T? = query(
        account,
        "${Events.ORIGINAL_SYNC_ID} = ? AND ${Events.ORIGINAL_INSTANCE_TIME} = ? AND ${Events.CALENDAR_ID} = ?",
        arrayOf(originalSyncId, originalInstanceTime.toString(), calendarId(account, calendarSyncId)),
        mapper
    ).firstOrNull()

    /**
     * Returns every row that names the master through ORIGINAL_SYNC_ID, with no filter on status
     * or own sync id, so cancelled markers are included.
     */
    override fun <T> getExceptions(account: Account, originalSyncId: String, calendarSyncId: String, mapper: (AndroidEvent) -> T): List<T?> =
        query(account, "${Events.ORIGINAL_SYNC_ID} = ? AND ${Events.CALENDAR_ID} = ?",
            arrayOf(originalSyncId, calendarId(account, calendarSyncId)), mapper)

    /**
     * Rows also marked deleted are left out here and reported by getDeletedEvents instead.
     */
    override fun <T> getDirtyEvents(account: Account, calendarSyncId: String, mapper: (AndroidEvent) -> T): List<T?> =
        query(account, "${Events.DIRTY} = 1 AND ${Events.DELETED} = 0 AND ${Events.CALENDAR_ID} = ?",
            arrayOf(calendarId(account, calendarSyncId)), mapper)

    /**
     * Built on getDeletedEventsWithEtag, so the same empty-id filter applies.
     */
    override fun getDeletedEvents(account: Account, calendarSyncId: String): List<String> =
        getDeletedEventsWithEtag(account, calendarSyncId).map { it.first }

    /**
     * The tag is sync_data2. A blank sync id passes IS NOT NULL, so the filter drops empty ones
     * afterwards, e.g. rows with '' and "x" give only ("x", tag).
     */
    override fun getDeletedEventsWithEtag(account: Account, calendarSyncId: String): List<Pair<String, String?>> =
        query(account, "${Events.DELETED} = 1 AND ${Events._SYNC_ID} IS NOT NULL AND ${Events.CALENDAR_ID} = ?",
            arrayOf(calendarId(account, calendarSyncId))) { Pair(it.syncId.orEmpty(), it.syncData2) }
            .filter { it.first.isNotEmpty() }

    override fun insert(
        account: Account, syncId: String, calendarSyncId: String, allDay: Boolean, dtstart: Long, dtend: Long?,
        duration: String?, rdate: String?, rrule: String?, exdate: String?, exrule: String?, originalSyncId: String?,
        originalInstanceTime: Long?, originalAllDay: Boolean?, timezone: String?, endTimezone: String?, title: String?,
        location: String?, description: String?, color: Int?, colorKey: String?, organizer: String?,
        status: AndroidEvent.Status, accessLevel: AndroidEvent.AccessLevel, availability: AndroidEvent.Availability,
        guestsCanInviteOthers: Boolean, guestsCanModify: Boolean, guestsCanSeeGuests: Boolean, syncData1: String?,
        syncData2: String?, syncData3: String?, syncData4: String?, syncData5: String?, syncData6: String?,
        syncData7: String?, syncData8: String?, syncData9: String?, syncData10: String?
    ) {
        // Only the generic insert sets the three guests flags; the named-field insert leaves them
        // unset.
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, calendarId(account, calendarSyncId))
            put(Events._SYNC_ID, syncId)
            putAsInt(Events.GUESTS_CAN_INVITE_OTHERS, guestsCanInviteOthers)
            putAsInt(Events.GUESTS_CAN_MODIFY, guestsCanModify)
            putAsInt(Events.GUESTS_CAN_SEE_GUESTS, guestsCanSeeGuests)
            // syncDataN goes to SYNC_DATA[N-1], so syncData1 lands in sync_data1 and syncData10 in
            // sync_data10; a null is written as null.
            listOf(syncData1, syncData2, syncData3, syncData4, syncData5, syncData6, syncData7, syncData8, syncData9,
                syncData10).forEachIndexed { i, data -> put(SYNC_DATA[i], data) }
        }
        // putEvent fills the shared columns and clears DIRTY, so a row written from the server
        // starts clean.
        putEvent(values, allDay, dtstart, dtend, duration, rdate, rrule, exdate, exrule, originalSyncId,
            originalInstanceTime, originalAllDay, timezone, endTimezone, title, location, description, color, colorKey,
            organizer, status, accessLevel, availability)
        // The Uri the provider returns is dropped, so the new row's local id is not passed back.
        client.insert(Events.CONTENT_URI.forSync(account), values)
    }

    /**
     * In this named-field insert, eventSyncId goes to _SYNC_ID, the separate syncId parameter to
     * sync_data1 and eventChangeKey to sync_data2.
     */
    override fun insert(
        account: Account, eventSyncId: String, calendarSyncId: String, allDay: Boolean, dtstart: Long, dtend: Long?,
        duration: String?, rdate: String?, rrule: String?, exdate: String?, exrule: String?, seriesMasterId: String?,
        originalInstanceMillis: Long?, originalAllDay: Boolean?, startTimeZone: String?, endTimeZone: String?,
        title: String?, location: String?, description: String?, categoryColor: Int?, categoryId: String?,
        organizer: String?, status: AndroidEvent.Status, accessLevel: AndroidEvent.AccessLevel,
        availability: AndroidEvent.Availability, isCreatedByUs: Boolean, streaming: Boolean, streamDynamic: Boolean,
        syncId: String?, eventChangeKey: String?
    ) {
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, calendarId(account, calendarSyncId))
            put(Events._SYNC_ID, eventSyncId)
            put(Events.SYNC_DATA1, syncId)
            put(Events.SYNC_DATA2, eventChangeKey)
            // flag() stores the strings "1" and "0", e.g. streaming true writes "1" into
            // sync_data6; sync_data8 is not set on insert.
            put(Events.SYNC_DATA5, flag(isCreatedByUs))
            put(Events.SYNC_DATA6, flag(streaming))
            put(Events.SYNC_DATA7, flag(streamDynamic))
        }
        // seriesMasterId fills ORIGINAL_SYNC_ID, originalInstanceMillis fills
        // ORIGINAL_INSTANCE_TIME, categoryColor fills EVENT_COLOR and categoryId fills
        // EVENT_COLOR_KEY.
        putEvent(values, allDay, dtstart, dtend, duration, rdate, rrule, exdate, exrule, seriesMasterId,
            originalInstanceMillis, originalAllDay, startTimeZone, endTimeZone, title, location, description,
            categoryColor, categoryId, organizer, status, accessLevel, availability)
        client.insert(Events.CONTENT_URI.forSync(account), values)
    }

    private fun putEvent(
        values: ContentValues, allDay: Boolean, dtstart: Long, dtend: Long?, duration: String?, rdate: String?,
        rrule: String?, exdate: String?, exrule: String?, originalSyncId: String?, originalInstanceTime: Long?,
        originalAllDay: Boolean?, timezone: String?, endTimezone: String?, title: String?, location: String?,
        description: String?, color: Int?, colorKey: String?, organizer: String?, status: AndroidEvent.Status,
        accessLevel: AndroidEvent.AccessLevel, availability: AndroidEvent.Availability
    ) = values.apply {
        putAsInt(Events.ALL_DAY, allDay)
        put(Events.DTSTART, dtstart)
        put(Events.DTEND, dtend)
        put(Events.DURATION, duration)
        put(Events.RDATE, rdate)
        put(Events.RRULE, rrule)
        put(Events.EXDATE, exdate)
        put(Events.EXRULE, exrule)
        put(Events.ORIGINAL_SYNC_ID, originalSyncId)
        put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime)
        // Unlike ALL_DAY's int, ORIGINAL_ALL_DAY goes through flag() as "1" or "0", and a null
        // leaves the column null.
        put(Events.ORIGINAL_ALL_DAY, originalAllDay?.let { flag(it) })
        put(Events.EVENT_TIMEZONE, timezone)
        put(Events.EVENT_END_TIMEZONE, endTimezone)
        put(Events.TITLE, title)
        put(Events.EVENT_LOCATION, location)
        put(Events.DESCRIPTION, description)
        put(Events.EVENT_COLOR, color)
        put(Events.EVENT_COLOR_KEY, colorKey)
        put(Events.ORGANIZER, organizer)
        // Status, access level and availability are written as their toValue() codes.
        put(Events.STATUS, status.toValue())
        put(Events.ACCESS_LEVEL, accessLevel.toValue())
        put(Events.AVAILABILITY, availability.toValue())
        put(Events.DIRTY, 0)
    }

    /**
     * In the generic update, an Optional that holds a value is written, an empty one leaves its
     * column alone, and one holding null clears it.
     */
    override fun update(
        account: Account, syncId: String, calendarSyncId: String, localId: Long?, allDay: Optional<Boolean>,
        dtstart: Optional<Long>, dtend: Optional<Long?>, duration: Optional<String?>, rdate: Optional<String?>,
        rrule: Optional<String?>, exdate: Optional<String?>, exrule: Optional<String?>,
        originalSyncId: Optional<String?>, originalInstanceTime: Optional<Long?>, originalAllDay: Optional<Boolean?>,
        timezone: Optional<String?>, endTimezone: Optional<String?>, title: Optional<String?>,
        location: Optional<String?>, description: Optional<String?>, color: Optional<Int?>,
        colorKey: Optional<String?>, organizer: Optional<String?>, status: Optional<AndroidEvent.Status?>,
        accessLevel: Optional<AndroidEvent.AccessLevel?>, availability: Optional<AndroidEvent.Availability?>,
        guestsCanInviteOthers: Optional<Boolean?>, guestsCanModify: Optional<Boolean?>,
        guestsCanSeeGuests: Optional<Boolean?>, syncData1: Optional<String?>, syncData2: Optional<String?>,
        syncData3: Optional<String?>, syncData4: Optional<String?>, syncData5: Optional<String?>,
        syncData6: Optional<String?>, syncData7: Optional<String?>, syncData8: Optional<String?>,
        syncData9: Optional<String?>, syncData10: Optional<String?>
    ) {
        val values = ContentValues()
        // The sync id is always written; with localId set, this is what gives a locally created
        // row its server sync id.
        putOptional(values, Events._SYNC_ID, Optional.some(syncId))
        putOptional(values, Events.GUESTS_CAN_INVITE_OTHERS, guestsCanInviteOthers)
        putOptional(values, Events.GUESTS_CAN_MODIFY, guestsCanModify)
        putOptional(values, Events.GUESTS_CAN_SEE_GUESTS, guestsCanSeeGuests)
        // Uses the same index mapping as insert: syncData1 reaches sync_data1 through
        // SYNC_DATA[0].
        listOf(syncData1, syncData2, syncData3, syncData4, syncData5, syncData6, syncData7, syncData8, syncData9,
            syncData10).forEachIndexed { i, data -> putOptional(values, SYNC_DATA[i], data) }
        putEventOptionals(values, allDay, dtstart, dtend, duration, rdate, rrule, exdate, exrule, originalSyncId,
            originalInstanceTime, originalAllDay, timezone, endTimezone, title, location, description, color, colorKey,
            organizer, status, accessLevel, availability)
        // This update always marks the row clean, unlike the named-field update, which touches
        // DIRTY only when setDirty is present.
        values.put(Events.DIRTY, 0)
        updateRow(account, syncId, calendarSyncId, localId, values)
    }

    /**
     * In the named-field update, newEventSyncId fills both _SYNC_ID and sync_data1, and
     * newEventChangeKey fills sync_data2. setCreatedByUs and setUpdated go to sync_data5 and
     * sync_data8 as 0/1 ints through putOptional.
     */
    override fun update(
        account: Account, eventSyncId: String, calendarSyncId: String, localId: Long?,
        newEventSyncId: Optional<String?>, newEventChangeKey: Optional<String?>, newAllDay: Optional<Boolean>,
        newDtstart: Optional<Long>, newDtend: Optional<Long?>, newDuration: Optional<String?>,
        newRdate: Optional<String?>, newRrule: Optional<String?>, newExdate: Optional<String?>,
        newExrule: Optional<String?>, newSeriesMasterId: Optional<String?>, newOriginalInstanceMillis: Optional<Long?>,
        newOriginalAllDay: Optional<Boolean?>, newStartTimeZone: Optional<String?>, newEndTimeZone: Optional<String?>,
        newTitle: Optional<String?>, newLocation: Optional<String?>, newDescription: Optional<String?>,
        newCategoryColor: Optional<Int?>, newCategoryId: Optional<String?>, newOrganizer: Optional<String?>,
        newStatus: Optional<AndroidEvent.Status?>, newAccessLevel: Optional<AndroidEvent.AccessLevel?>,
        newAvailability: Optional<AndroidEvent.Availability?>, setCreatedByUs: Optional<Boolean>,
        setUpdated: Optional<Boolean>, setDirty: Optional<Boolean>
    ) {
        val values = ContentValues()
        // Without localId, the row is found by the old eventSyncId, so a new sync id given here
        // replaces it on the row that still held the old one.
        putOptional(values, Events._SYNC_ID, newEventSyncId)
        putOptional(values, Events.SYNC_DATA1, newEventSyncId)
        putOptional(values, Events.SYNC_DATA2, newEventChangeKey)
        putOptional(values, Events.SYNC_DATA5, setCreatedByUs)
        putOptional(values, Events.SYNC_DATA8, setUpdated)
        // DIRTY changes only when setDirty is present: some(true) marks the row dirty, and an
        // empty Optional keeps its current state.
        putOptional(values, Events.DIRTY, setDirty)
        putEventOptionals(values, newAllDay, newDtstart, newDtend, newDuration, newRdate, newRrule, newExdate,
            newExrule, newSeriesMasterId, newOriginalInstanceMillis, newOriginalAllDay, newStartTimeZone,
            newEndTimeZone, newTitle, newLocation, newDescription, newCategoryColor, newCategoryId, newOrganizer,
            newStatus, newAccessLevel, newAvailability)
        updateRow(account, eventSyncId, calendarSyncId, localId, values)
    }

    /** Updates the row localId, or else the row eventSyncId in calendarSyncId. */
    private fun updateRow(account: Account, syncId: String, calendarSyncId: String, localId: Long?, values: ContentValues) {
        // localId takes precedence; otherwise the sync id and calendar select the row, and when
        // none matches nothing changes, since the returned count is not checked.
        if (localId != null) {
            client.update(Events.CONTENT_URI.forSync(account, localId.toString()), values, null, null)
        } else {
            client.update(Events.CONTENT_URI.forSync(account), values,
                "${Events._SYNC_ID} = ? AND ${Events.CALENDAR_ID} = ?", arrayOf(syncId, calendarId(account, calendarSyncId)))
        }
    }

    /**
     * Shared by both updates; the parameters follow putEvent's order, so both update paths pass
     * their fields in that same sequence.
     */
    private fun putEventOptionals(
        values: ContentValues, allDay: Optional<Boolean>, dtstart: Optional<Long>, dtend: Optional<Long?>,
        duration: Optional<String?>, rdate: Optional<String?>, rrule: Optional<String?>, exdate: Optional<String?>,
        exrule: Optional<String?>, originalSyncId: Optional<String?>, originalInstanceTime: Optional<Long?>,
        originalAllDay: Optional<Boolean?>, timezone: Optional<String?>, endTimezone: Optional<String?>,
        title: Optional<String?>, location: Optional<String?>, description: Optional<String?>, color: Optional<Int?>,
        colorKey: Optional<String?>, organizer: Optional<String?>, status: Optional<AndroidEvent.Status?>,
        accessLevel: Optional<AndroidEvent.AccessLevel?>, availability: Optional<AndroidEvent.Availability?>
    ) {
        putOptional(values, Events.ALL_DAY, allDay)
        putOptional(values, Events.DTSTART, dtstart)
        putOptional(values, Events.DTEND, dtend)
        putOptional(values, Events.DURATION, duration)
        putOptional(values, Events.RDATE, rdate)
        putOptional(values, Events.RRULE, rrule)
        putOptional(values, Events.EXDATE, exdate)
        putOptional(values, Events.EXRULE, exrule)
        putOptional(values, Events.ORIGINAL_SYNC_ID, originalSyncId)
        putOptional(values, Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime)
        putOptional(values, Events.ORIGINAL_ALL_DAY, originalAllDay)
        putOptional(values, Events.EVENT_TIMEZONE, timezone)
        putOptional(values, Events.EVENT_END_TIMEZONE, endTimezone)
        putOptional(values, Events.TITLE, title)
        putOptional(values, Events.EVENT_LOCATION, location)
        putOptional(values, Events.DESCRIPTION, description)
        putOptional(values, Events.EVENT_COLOR, color)
        putOptional(values, Events.EVENT_COLOR_KEY, colorKey)
        putOptional(values, Events.ORGANIZER, organizer)
        putOptional(values, Events.STATUS, status)
        putOptional(values, Events.ACCESS_LEVEL, accessLevel)
        putOptional(values, Events.AVAILABILITY, availability)
    }

    /** Puts a present Optional's value: booleans as 0/1, DbValues as their code. */
    private fun putOptional(values: ContentValues, key: String, value: Optional<Any?>) {
        // Unlike DbUtils' putValue, a DbValue is written as the text of its code, e.g. code 1
        // becomes "1", and other types fall back to toString instead of throwing.
        if (!value.present()) return
        when (val v = value.get()) {
            null -> values.putNull(key)
            is Boolean -> values.putAsInt(key, v)
            is DbValue -> values.put(key, v.toValue().toString())
            is Long -> values.put(key, v)
            is Int -> values.put(key, v)
            else -> values.put(key, v.toString())
        }
    }

    /**
     * Removes only the row carrying this sync id, unlike deleteCalDav, so exceptions pointing to
     * it through ORIGINAL_SYNC_ID stay.
     */
    override fun delete(account: Account, syncId: String, calendarSyncId: String) {
        client.delete(Events.CONTENT_URI.forSync(account), "${Events._SYNC_ID} = ? AND ${Events.CALENDAR_ID} = ?",
            arrayOf(syncId, calendarId(account, calendarSyncId)))
    }

    /** Deletes the event and the exceptions that name it as their master. */
    override fun deleteCalDav(account: Account, syncId: String, calendarSyncId: String) {
        // The sync id is passed twice, once for each side of the OR, e.g. master "m" removes "m"
        // and every row in this calendar whose ORIGINAL_SYNC_ID is "m".
        client.delete(Events.CONTENT_URI.forSync(account),
            "(${Events._SYNC_ID} = ? OR ${Events.ORIGINAL_SYNC_ID} = ?) AND ${Events.CALENDAR_ID} = ?",
            arrayOf(syncId, syncId, calendarId(account, calendarSyncId)))
    }

    /**
     * A pseudo instance is an exception row of the master at that time with no sync id of its own
     * that is not the cancelled marker a sync wrote.
     */
    override fun deletePseudoInstance(account: Account, originalSyncId: String, originalInstanceTime: Long, calendarSyncId: String) {
        // The STATUS IS NULL test is needed because in SQL NULL != ? is never true, so rows with
        // no status would otherwise be kept. The cancelled code is passed as text.
        client.delete(Events.CONTENT_URI.forSync(account),
            "${Events.ORIGINAL_SYNC_ID} = ? AND ${Events.ORIGINAL_INSTANCE_TIME} = ? AND ${Events.CALENDAR_ID} = ? AND " +
                "(${Events._SYNC_ID} IS NULL OR ${Events._SYNC_ID} = '') AND (${Events.STATUS} IS NULL OR ${Events.STATUS} != ?)",
            arrayOf(originalSyncId, originalInstanceTime.toString(), calendarId(account, calendarSyncId),
                AndroidEvent.Status.CANCELLED.toValue().toString()))
    }

    /** Deletes the cancelled markers (no sync id of their own) a sync wrote for the master. */
    override fun deleteCancelledExceptions(account: Account, masterId: String, calendarSyncId: String) {
        // Only rows whose status equals the cancelled code match, so this removes exactly the rows
        // deletePseudoInstance skips, and the reverse.
        client.delete(Events.CONTENT_URI.forSync(account),
            "${Events.ORIGINAL_SYNC_ID} = ? AND ${Events.CALENDAR_ID} = ? AND " +
                "(${Events._SYNC_ID} IS NULL OR ${Events._SYNC_ID} = '') AND ${Events.STATUS} = ?",
            arrayOf(masterId, calendarId(account, calendarSyncId), AndroidEvent.Status.CANCELLED.toValue().toString()))
    }

    /**
     * calendarId(account, calendarId) still calls the private function, because the String
     * parameter cannot be invoked. For example, ids ["a"] give "CALENDAR_ID = ? AND _SYNC_ID NOT
     * IN (?)", with the local calendar id first in the args. For a non-empty list, SQL's NOT IN
     * does not match a null _SYNC_ID, so events without one stay.
     */
    override fun deleteEverythingExcept(account: Account, ids: List<String>, calendarId: String) {
        client.delete(Events.CONTENT_URI.forSync(account),
            buildNotInSelection("${Events.CALENDAR_ID} = ? AND ${Events._SYNC_ID} NOT IN (", ids.size),
            arrayOf(calendarId(account, calendarId)) + ids)
    }

    /**
     * The inserts use this for sync_data flags and ORIGINAL_ALL_DAY, while the updates write
     * booleans as ints through putOptional.
     */
    private fun flag(value: Boolean) = if (value) "1" else "0"

    companion object {
        /**
         * Internal because RealAndroidEvent reads it by index, e.g. index 26 is SYNC_DATA2, so any
         * change here must shift that class's getters too.
         */
        internal val PROJECTION = arrayOf(
            Events._ID, Events._SYNC_ID, Events.DTSTART, Events.DTEND, Events.DURATION, Events.RDATE, Events.RRULE,
            Events.EXDATE, Events.EXRULE, Events.ALL_DAY, Events.ORIGINAL_SYNC_ID, Events.ORIGINAL_INSTANCE_TIME,
            Events.ORIGINAL_ALL_DAY, Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.TITLE,
            Events.EVENT_LOCATION, Events.DESCRIPTION, Events.EVENT_COLOR, Events.EVENT_COLOR_KEY, Events.STATUS,
            Events.ACCESS_LEVEL, Events.AVAILABILITY, Events.GUESTS_CAN_INVITE_OTHERS, Events.GUESTS_CAN_MODIFY,
            Events.GUESTS_CAN_SEE_GUESTS, Events.SYNC_DATA2, Events.SYNC_DATA3
        )
        /**
         * Index i is sync_data(i+1); the generic insert and update use it to place their ten
         * values.
         */
        private val SYNC_DATA = arrayOf(
            Events.SYNC_DATA1, Events.SYNC_DATA2, Events.SYNC_DATA3, Events.SYNC_DATA4, Events.SYNC_DATA5,
            Events.SYNC_DATA6, Events.SYNC_DATA7, Events.SYNC_DATA8, Events.SYNC_DATA9, Events.SYNC_DATA10
        )
    }
}
