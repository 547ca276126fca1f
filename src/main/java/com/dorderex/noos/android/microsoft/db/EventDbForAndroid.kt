/*
 * Adapts the Android calendar provider tables to the Microsoft sync layer's EventDb contract by
 * reading local edits out and writing server events in. Reads go through the dirty-event query and
 * attach each event's attendees, first reminder and categories. Writes spread one server Event
 * over the event, attendee, reminder and event-category tables, all keyed by the event's sync id
 * plus calendar id. Each call resolves the account from the SyncData it receives, and setInstances
 * turns recurrence instances the server left out into cancelled exception rows.
 */
package com.dorderex.noos.android.microsoft.db

import android.accounts.Account
import android.os.RemoteException
import android.text.format.Time
import com.android.calendarcommon2.RecurrenceProcessor
import com.android.calendarcommon2.RecurrenceSet
import com.dorderex.noos.android.db.AndroidAttendeeDb
import com.dorderex.noos.android.db.AndroidEvent
import com.dorderex.noos.android.db.AndroidEventCategoryDb
import com.dorderex.noos.android.db.AndroidEventDb
import com.dorderex.noos.android.db.AndroidReminder
import com.dorderex.noos.android.db.AndroidReminderDb
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.other.AndroidCategoryDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.EventDb
import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.EventInsert
import com.dorderex.noos.microsoft.model.EventUpdate
import com.dorderex.noos.ops.SyncData

/**
 * Holds no state of its own beyond the five table helpers, so every call works only on what those
 * tables hold at that moment.
 */
class EventDbForAndroid(
    private val eventDb: AndroidEventDb,
    private val attendeeDb: AndroidAttendeeDb,
    private val categoryDb: AndroidCategoryDb,
    private val eventCategoryDb: AndroidEventCategoryDb,
    private val reminderDb: AndroidReminderDb
) : EventDb {
    /**
     * Returns whatever the event lookup yields for this sync id and calendar, mapped to the stored
     * change key.
     */
    @Throws(RemoteException::class)
    override fun getEventChangeKey(data: SyncData, id: String, calendarId: String) =
        eventDb.getEvent(data.account(), id, calendarId) { it.eventChangeKey }

    /**
     * Picks dirty rows that have no sync id yet, meaning events created locally and never sent;
     * rows that do have one return null and are dropped by filterNotNull. Only the first stored
     * reminder's minutes are passed, or null when there is none.
     */
    @Throws(RemoteException::class)
    override fun getNewEvents(data: SyncData, calendarId: String): List<EventInsert> =
        eventDb.getDirtyEvents(data.account(), calendarId) { event ->
            if (event.syncId == null) {
                event.toInsert(
                    attendeeDb.getAttendees(data.account(), event.localId) { it.toAttendee() },
                    reminderDb.getReminders(data.account(), event.localId) { it.minutes }.firstOrNull(),
                    eventCategoryDb.getCategories(data.account(), event.localId) { it.category }
                )
            } else null
        }.filterNotNull()

    /**
     * The exact complement of getNewEvents over the same dirty query: only rows that already carry
     * a sync id become updates, built from the same attendee, reminder and category lookups.
     */
    @Throws(RemoteException::class)
    override fun getDirtyEvents(data: SyncData, calendarId: String): List<EventUpdate> =
        eventDb.getDirtyEvents(data.account(), calendarId) { event ->
            if (event.syncId != null) {
                event.toUpdate(
                    attendeeDb.getAttendees(data.account(), event.localId) { it.toAttendee() },
                    reminderDb.getReminders(data.account(), event.localId) { it.minutes }.firstOrNull(),
                    eventCategoryDb.getCategories(data.account(), event.localId) { it.category }
                )
            } else null
        }.filterNotNull()

    @Throws(RemoteException::class)
    override fun getDeletedEvents(data: SyncData, calendarId: String) =
        eventDb.getDeletedEvents(data.account(), calendarId)

    /**
     * Writes the event row first, then its attendees, reminder and categories, each referring back
     * to it by event.id and calendarId.
     */
    @Throws(RemoteException::class)
    override fun insert(data: SyncData, event: Event, calendarId: String, originalAllDay: Boolean?) {
        // Only the first category counts: its stored sync id becomes, for example, "category_7"
        // for sync id 7. The result is null when the event has no categories or no stored category
        // has that name.
        val categoryId = event.categories.getOrNull(0)
            ?.let {
                categoryDb.getCategoryByName(data.account(), it) { category -> category.syncId }
                    ?.let { "category_$it" }
            }
        // A second lookup by the same name supplies the color, so color and category id both
        // describe categories[0].
        val color = event.categories.getOrNull(0)
            ?.let { categoryDb.getCategoryByName(data.account(), it) { category -> category.color } }
        // Missing server values get fixed defaults: not all-day, an empty organizer, DEFAULT
        // access and BUSY availability. The server id is stored both as the event sync id and as
        // syncId.
        eventDb.insert(
            data.account(),
            eventSyncId = event.id,
            calendarSyncId = calendarId,
            allDay = event.isAllDay ?: false,
            dtstart = event.startMillis,
            dtend = event.endMillis,
            duration = event.duration,
            rdate = event.rdate,
            rrule = event.rrule,
            exdate = event.exdate,
            exrule = event.exrule,
            seriesMasterId = event.seriesMasterId,
            originalInstanceMillis = event.originalStartMillis,
            originalAllDay = originalAllDay,
            startTimeZone = event.timeZone,
            endTimeZone = event.endTimeZone,
            title = event.subject,
            location = event.location?.displayName,
            description = event.body?.content,
            categoryColor = color,
            categoryId = categoryId,
            organizer = event.organizer?.emailAddress?.address ?: "",
            status = event.status,
            accessLevel = event.sensitivity?.toAccessLevel() ?: AndroidEvent.AccessLevel.DEFAULT,
            availability = event.showAs?.toAvailability() ?: AndroidEvent.Availability.BUSY,
            isCreatedByUs = false,
            streaming = false,
            streamDynamic = true,
            syncId = event.id,
            eventChangeKey = event.changeKey
        )

        // Attendee rows are linked through the event's sync id and calendar id rather than a local
        // row id.
        event.attendees.forEach {
            attendeeDb.insert(
                account = data.account(),
                eventSyncId = event.id,
                calendarSyncId = calendarId,
                email = it.emailAddress.address,
                relationship = it.relationship,
                status = it.status.toAttendeeStatus(),
                type = it.type.toAttendeeType(),
                name = it.emailAddress.name
            )
        }

        // At most one reminder is stored per event; a missing method becomes ALERT and missing
        // minutes become 0.
        if (event.isReminderOn) {
            reminderDb.insert(
                data.account(),
                eventSyncId = event.id,
                calendarSyncId = calendarId,
                method = event.reminderMethod ?: AndroidReminder.ReminderMethod.ALERT,
                minutes = event.reminderMinutesBeforeStart ?: 0
            )
        }

        // sortOrder follows list position, so the category used for color and categoryId above is
        // the one stored with order 0.
        event.categories.forEachIndexed { index, category ->
            eventCategoryDb.insert(
                data.account(),
                eventSyncId = event.id,
                calendarSyncId = calendarId,
                category = category,
                sortOrder = index
            )
        }
    }

    /**
     * Overwrites every event field with the server's value through Optional.some, even when that
     * value is null. The one exception is originalAllDay, which is left untouched when the caller
     * passes null. The created-by-us, updated and dirty flags are all set to false.
     */
    override fun update(data: SyncData, event: Event, calendarId: String, localId: Long?, originalAllDay: Boolean?) {
        val categoryId = event.categories.getOrNull(0)
            ?.let {
                categoryDb.getCategoryByName(data.account(), it) { category -> category.syncId }
                    ?.let { "category_$it" }
            }
        val color = event.categories.getOrNull(0)
            ?.let { categoryDb.getCategoryByName(data.account(), it) { category -> category.color } }

        eventDb.update(
            account = data.account(),
            eventSyncId = event.id,
            calendarSyncId = calendarId,
            localId = localId,
            newEventSyncId = Optional.some(event.id),
            newEventChangeKey = Optional.some(event.changeKey),
            newAllDay = Optional.some(event.isAllDay ?: false),
            newDtstart = Optional.some(event.startMillis),
            newDtend = Optional.some(event.endMillis),
            newDuration = Optional.some(event.duration),
            newRdate = Optional.some(event.rdate),
            newRrule = Optional.some(event.rrule),
            newExdate = Optional.some(event.exdate),
            newExrule = Optional.some(event.exrule),
            newSeriesMasterId = Optional.some(event.seriesMasterId),
            newOriginalInstanceMillis = Optional.some(event.originalStartMillis),
            newOriginalAllDay = originalAllDay?.let { Optional.some(it) } ?: Optional.empty(),
            newStartTimeZone = Optional.some(event.timeZone),
            newEndTimeZone = Optional.some(event.endTimeZone),
            newTitle = Optional.some(event.subject),
            newLocation = Optional.some(event.location?.displayName),
            newDescription = Optional.some(event.body?.content),
            newCategoryColor = Optional.some(color),
            newCategoryId = Optional.some(categoryId),
            newOrganizer = Optional.some(event.organizer?.emailAddress?.address ?: ""),
            newStatus = Optional.some(event.status),
            newAccessLevel = Optional.some(event.sensitivity?.toAccessLevel() ?: AndroidEvent.AccessLevel.DEFAULT),
            newAvailability = Optional.some(event.showAs?.toAvailability() ?: AndroidEvent.Availability.BUSY),
            setCreatedByUs = Optional.some(false),
            setUpdated = Optional.some(false),
            setDirty = Optional.some(false)
        )

        // Attendees are reconciled by email address rather than replaced, so stored rows whose
        // address the server still lists keep their local ids.
        updateAttendees(data.account(), event.attendees, event.id, calendarId)

        // Reminders are looked up by sync id and calendar, because the event row may have been
        // updated through localId.
        val reminderIds = reminderDb.getReminders(data.account(), event.id, calendarId) { it.localId }
        if (event.isReminderOn) {
            // With reminders on, an event with no stored reminder gets one inserted. Otherwise
            // only the first stored reminder is rewritten, and any further ones stay as they are.
            if (reminderIds.isEmpty()) {
                reminderDb.insert(
                    account = data.account(),
                    eventSyncId = event.id,
                    calendarSyncId = calendarId,
                    method = event.reminderMethod ?: AndroidReminder.ReminderMethod.ALERT,
                    minutes = event.reminderMinutesBeforeStart ?: 0
                )
            } else {
                reminderDb.update(
                    account = data.account(),
                    reminderId = reminderIds.first(),
                    newMethod = Optional.some(event.reminderMethod ?: AndroidReminder.ReminderMethod.ALERT),
                    newMinutes = Optional.some(event.reminderMinutesBeforeStart ?: 0)
                )
            }
        } else {
            // Turning reminders off removes every stored reminder for the event, not just the
            // first.
            reminderIds.forEach { reminderDb.delete(data.account(), it) }
        }

        // Categories are not diffed: all stored links are deleted and the server list is inserted
        // again, so sortOrder always matches the server's order.
        val deletedCategories =
            eventCategoryDb.getCategories(data.account(), event.id, calendarId) { it.id }
        deletedCategories.forEach {
            eventCategoryDb.delete(data.account(), it)
        }

        event.categories.forEachIndexed { index, category ->
            eventCategoryDb.insert(
                data.account(),
                eventSyncId = event.id,
                calendarSyncId = calendarId,
                category = category,
                sortOrder = index
            )
        }
    }

    /**
     * Works in two passes and must run in this order. The first pass walks the stored attendees,
     * records the local id of each one whose email matches a server attendee and deletes the rest.
     * The second pass updates the recorded rows and inserts the server attendees that have no
     * recorded id.
     */
    private fun updateAttendees(account: Account, attendees: List<Event.Attendee>, eventId: String, calendarId: String) {
        val localIdByAttendee = mutableMapOf<Event.Attendee, Long>()
        // Remember the local id of every stored attendee that is still present, delete the others
        attendeeDb.getAttendees(account, eventId, calendarId) { androidAttendee ->
            val match = attendees.find { it.emailAddress.address == androidAttendee.email }
            if (match != null) {
                // If two stored rows share an email, the later one overwrites the map entry, and
                // the earlier one is neither deleted nor updated here.
                localIdByAttendee[match] = androidAttendee.id
            } else {
                attendeeDb.delete(account, androidAttendee.id)
            }
        }
        // Example: stored a@x and b@x with server a@x and c@x gives: b@x is deleted in the first
        // pass, a@x is updated in place and c@x is inserted.
        attendees.forEach { attendee ->
            localIdByAttendee[attendee]?.let { id ->
                attendeeDb.update(
                    account = account,
                    id = id,
                    newEmail = Optional.some(attendee.emailAddress.address),
                    newRelationship = Optional.some(attendee.relationship),
                    newStatus = Optional.some(attendee.status.toAttendeeStatus()),
                    newType = Optional.some(attendee.type.toAttendeeType()),
                    newName = Optional.some(attendee.emailAddress.name)
                )
            } ?: attendeeDb.insert(
                account = account,
                eventSyncId = eventId,
                calendarSyncId = calendarId,
                email = attendee.emailAddress.address,
                relationship = attendee.relationship,
                status = attendee.status.toAttendeeStatus(),
                type = attendee.type.toAttendeeType(),
                name = attendee.emailAddress.name
            )
        }
    }

    /**
     * Removes the event row found by sync id and calendar.
     */
    override fun delete(data: SyncData, id: String, calendarId: String) {
        eventDb.delete(data.account(), id, calendarId)
    }

    /**
     * Expands the master's rule over the window from start to end and compares each computed start
     * time with the occurrences the server returned. Every start the server did not return is
     * recorded as a cancelled exception, and its pseudo-instance is removed unless a server
     * exception replaces that start.
     */
    @Throws(RemoteException::class)
    override fun setInstances(
        data: SyncData,
        calendarId: String,
        master: Event,
        occurrences: Set<Event>,
        exceptions: List<Event>?,
        start: String,
        end: String
    ) {
        val account = data.account()
        val timezone = master.timeZone
        // The all-day flag is required here, and the non-null assertion throws if the master lacks
        // it.
        val isAllDay = master.isAllDay!!
        // Stored cancelled exceptions for this master are cleared before new ones are written
        // below.
        eventDb.deleteCancelledExceptions(account, master.id, calendarId)

        // Only the RRULE is given to the set, so any rdate, exdate or exrule on the master plays
        // no part in the expansion.
        val recurSet = RecurrenceSet(master.rrule, null, null, null)
        // The first instance is anchored at the master's start in the master's time zone, and
        // expand returns the start time in milliseconds of each instance falling inside the
        // window.
        val instanceStarts = RecurrenceProcessor().expand(
            Time(master.timeZone).apply { set(master.start!!.toMillisRecurrence(master.timeZone, isAllDay)) },
            recurSet, start.toMillis(), end.toMillis()
        ).iterator()

        // A null exception list and an empty one are treated the same way.
        val hasExceptions = !exceptions.isNullOrEmpty()
        while (instanceStarts.hasNext()) {
            // The expansion is a long array, so nextLong reads each start time without boxing.
            val current = instanceStarts.nextLong()
            // Instances of the rule that the server did not return are stored as cancelled exceptions
            if (occurrences.none { it.start!!.toMillisRecurrence(timezone, isAllDay) == current }) {
                // The cancelled row has an empty sync id and uses the missing start both as
                // dtstart and as the original instance time, linking it to the master through
                // seriesMasterId.
                eventDb.insert(
                    account,
                    eventSyncId = "",
                    calendarSyncId = calendarId,
                    allDay = isAllDay,
                    dtstart = current,
                    seriesMasterId = master.id,
                    originalInstanceMillis = current,
                    originalAllDay = isAllDay,
                    startTimeZone = timezone,
                    status = AndroidEvent.Status.CANCELLED
                )
                if (hasExceptions) {
                    // Exception original starts are converted in UTC, while occurrences above use
                    // the master's time zone. The pseudo-instance is kept only when an exception
                    // has exactly this original start.
                    if (exceptions.orEmpty().none { it.originalStart?.toMillis("UTC", isAllDay) == current }) {
                        eventDb.deletePseudoInstance(account, master.id, current, calendarId)
                    }
                } else {
                    // With no exceptions at all, every missing instance loses its pseudo-instance.
                    // Example: a weekly rule yields four starts in the window, the server returns
                    // three, and the fourth is cancelled and removed.
                    eventDb.deletePseudoInstance(account, master.id, current, calendarId)
                }
            }
        }
    }
}
