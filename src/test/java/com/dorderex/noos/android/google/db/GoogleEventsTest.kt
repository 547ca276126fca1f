/*
 * Checks that a recurring Google event keeps its recurrence rules, reminders and guests when it is
 * written into the Android calendar provider through EventDbForAndroid. A calendar is inserted
 * first. The series is then inserted and updated with a new etag and a different guest. Finally
 * the test reads back the etag, the attendees, the reminder rows and the expanded instances.
 * SyncData carries the Android account in its map under the extra.android.account key.
 */
package com.dorderex.noos.android.google.db

import android.accounts.Account
import android.net.Uri
import android.provider.CalendarContract.Reminders
import androidx.test.core.app.ApplicationProvider
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.RealAndroidAttendeeDb
import com.dorderex.noos.android.db.RealAndroidCalendarDb
import com.dorderex.noos.android.db.RealAndroidColorDb
import com.dorderex.noos.android.db.RealAndroidEventDb
import com.dorderex.noos.android.db.RealAndroidReminderDb
import com.dorderex.noos.google.model.Calendar
import com.dorderex.noos.google.model.Event
import com.dorderex.noos.ops.SyncData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleEventsTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    private val client = resolver.acquireContentProviderClient("com.android.calendar")!!
    private val account = Account("me@gmail.com", "com.welmerel.bizcal.pro")
    private val cache = LocalIdCache(client, client)
    private val attendees = RealAndroidAttendeeDb(client, cache)
    /**
     * The attendee, reminder and colour stores all share the one calendar client. attendees is
     * also kept as a field so the test can read the guests directly.
     */
    private val events = EventDbForAndroid(RealAndroidEventDb(client, cache), attendees, RealAndroidReminderDb(client, cache), RealAndroidColorDb(client))
    private val data = SyncData("me", false, false, mapOf("extra.android.account" to account), false, false, null, null, emptyList())

    @After
    fun close() = client.close()

    @Test
    fun aDownloadedSeriesKeepsItsRulesRemindersAndGuests() {
        // The calendar's id is the account name, and the event calls below refer to the calendar
        // by that same id.
        CalendarDbForAndroid(RealAndroidCalendarDb(client)).insert(data, Calendar("me@gmail.com", "e0", summary = "Me",
            description = null, location = null, timeZone = "Europe/Berlin", summaryOverride = null, colorId = "1",
            backgroundColor = "#9fe1e7", foregroundColor = null, primary = true, selected = true))
        val series = Event(
            id = "S1", etag = "\"1\"", summary = "Swim",
            start = Event.DateTime(null, "2026-01-01T10:00:00+01:00", "Europe/Berlin"),
            end = Event.DateTime(null, "2026-01-01T11:00:00+01:00", "Europe/Berlin"),
            recurrence = listOf("RRULE:FREQ=DAILY;COUNT=3", "EXDATE;TZID=Europe/Berlin:20260102T100000"),
            attendees = listOf(Event.Attendee(null, "ann@x.org", "Ann", Event.Response.NEEDS_ACTION)),
            reminders = Event.Reminders(useDefault = true)
        )
        // useDefault is true, so the reminder list passed here (10 minutes, popup) is the one
        // expected to reach the provider.
        events.insert(data, series, "me@gmail.com", "Europe/Berlin", listOf(Event.Reminder(10, Event.ReminderMethod.POPUP)))
        // The update replaces Ann with Bob, so only Bob may remain afterwards.
        events.update(data, series.copy(etag = "\"2\"", attendees = listOf(Event.Attendee(null, "bob@x.org", "Bob", Event.Response.ACCEPTED))),
            "me@gmail.com", listOf(Event.Reminder(10, Event.ReminderMethod.POPUP)))

        assertEquals("\"2\"", events.getEventEtag(data, "S1", "me@gmail.com"))
        assertEquals(listOf("bob@x.org"), attendees.getAttendees(account, "S1", "me@gmail.com") { it.email })
        // Exactly one reminder row must exist after the insert and the update, so the update must
        // not add a second copy. POPUP is stored as METHOD_ALERT.
        resolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES, Reminders.METHOD), null, null, null)!!.use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals(10 to Reminders.METHOD_ALERT, it.getInt(0) to it.getInt(1))
        }
        // The path gives the window's begin and end in epoch milliseconds, and only instances
        // inside it are returned.
        val january = Uri.parse("content://com.android.calendar/instances/when/1767222000000/1769900400000")
        val begins = resolver.query(january, arrayOf("begin", "end"), null, null, null)!!.use {
            // Each entry pairs a start with a duration, so 3_600_000 means one hour.
            List(it.count) { i -> it.moveToPosition(i); it.getLong(0) to it.getLong(1) - it.getLong(0) }
        }
        // 1 and 3 January at 10:00 in Berlin, an hour each; the 2nd is excluded.
        assertEquals(listOf(1_767_258_000_000 to 3_600_000L, 1_767_430_800_000 to 3_600_000L), begins)
    }
}
