/*
 * Checks, under Robolectric, that the event store tells edits made by the app apart from writes
 * made in sync-adapter mode. A calendar row and two events are written through sync-marked URIs.
 * The plain resolver then edits, deletes and inserts events as the app would, and getDirtyEvents
 * and getDeletedEvents must report exactly those. Writing the server's copy back with setDirty
 * false, and deleting through the store, must clear them again. One client, LocalIdCache and
 * RealAndroidEventDb are shared by every step, so the order of the steps matters.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarSyncDbTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    // As SyncAdapter acquires it for the calendar authority.
    private val client = resolver.acquireContentProviderClient("com.android.calendar")!!
    private val account = Account("me@example.com", "com.welmerel.bizcal.pro")
    /**
     * Both LocalIdCache arguments are the calendar client, since this test needs no task lookups.
     */
    private val cache = LocalIdCache(client, client)
    private val events = RealAndroidEventDb(client, cache)

    /**
     * JUnit builds a new test instance for each test, so each test acquires its own client, and
     * this releases it.
     */
    @After
    fun close() = client.close()

    /**
     * Writes an event as the sync would, in calendar C1, lasting one hour (dtend minus dtstart is
     * 3_600_000 ms). The sync id is also used as the title, so later assertions can tell the rows
     * apart.
     */
    private fun syncedEvent(syncId: String, changeKey: String) = events.insert(
        account, eventSyncId = syncId, calendarSyncId = "C1", allDay = false, dtstart = 1_767_258_000_000,
        dtend = 1_767_261_600_000, startTimeZone = "Europe/Berlin", title = syncId, syncId = syncId,
        eventChangeKey = changeKey
    )

    @Test
    fun eventsTheAppChangesOrDeletesAreHandedToTheUploadAndSyncWritesAreNot() {
        // forSync(account) makes this a sync-adapter write. The calendar's sync id is set both as
        // _SYNC_ID and as CAL_SYNC1.
        val calendar = ContentUris.parseId(client.insert(Calendars.CONTENT_URI.forSync(account), ContentValues().apply {
            put(Calendars._SYNC_ID, "C1"); put(Calendars.CAL_SYNC1, "C1"); put(Calendars.CALENDAR_DISPLAY_NAME, "Work")
        })!!)
        syncedEvent("E1", "k1")
        syncedEvent("E2", "k2")
        assertEquals(calendar, cache.localCalendarId(account, "C1"))
        assertEquals("k1", events.getEvent(account, "E1", "C1") { it.eventChangeKey })
        // Rows written through sync-adapter URIs start clean, so no event is dirty yet.
        assertEquals(emptyList<String?>(), events.getDirtyEvents(account, "C1") { it.syncId })

        // The app (no sync adapter parameters) edits E1, deletes E2 and adds an event of its own.
        val e1 = cache.localEventId(account, "E1", "C1")
        // Plain resolver calls carry no sync-adapter parameters, so the provider records these
        // changes as dirty or deleted rows instead of applying them silently.
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, e1), ContentValues().apply { put(Events.TITLE, "Plan") }, null, null)
        resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, cache.localEventId(account, "E2", "C1")), null, null)
        resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendar); put(Events.DTSTART, 0L); put(Events.TITLE, "New")
        })
        // The app's own event has no sync id yet, hence the null in its pair. E2 is missing from
        // this list because it is now only marked deleted.
        assertEquals(listOf("E1" to "Plan", null to "New"), events.getDirtyEvents(account, "C1") { it.syncId to it.title })
        assertEquals(listOf("E2"), events.getDeletedEvents(account, "C1"))

        // The server's copy written back leaves E1 clean; the sync adapter's delete removes E2.
        events.update(account = account, eventSyncId = "E1", calendarSyncId = "C1", localId = e1,
            newEventChangeKey = Optional.some("k3"), setDirty = Optional.some(false))
        // A delete through the store removes the row outright, so E2 drops out of the deleted
        // list.
        events.delete(account, "E2", "C1")
        // After setDirty false, E1 is clean and carries the new change key, while the app's own
        // event still waits for upload.
        assertEquals(listOf("New"), events.getDirtyEvents(account, "C1") { it.title })
        assertEquals(emptyList<String>(), events.getDeletedEvents(account, "C1"))
        assertEquals("k3", events.getEvent(account, "E1", "C1") { it.eventChangeKey })
    }
}
