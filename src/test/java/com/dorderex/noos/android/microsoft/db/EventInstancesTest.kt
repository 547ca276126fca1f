/*
 * Checks how Microsoft Graph series and their instances are written into the Android calendar
 * provider, and how calendar changes are read back for upload. Events live in the calendar
 * provider while categories live in the tasks provider, so two clients are acquired and
 * LocalIdCache gets one of each. setInstances is expected to turn each occurrence the series
 * produces, but the server no longer returns, into one cancelled exception row that hides it from
 * the Instances table. The last test drives the calendar wrapper's queries for new, dirty and
 * deleted calendars, then its update and delete.
 */
package com.dorderex.noos.android.microsoft.db

import android.accounts.Account
import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.RealAndroidAttendeeDb
import com.dorderex.noos.android.db.RealAndroidCalendarDb
import com.dorderex.noos.android.db.RealAndroidEventCategoryDb
import com.dorderex.noos.android.db.RealAndroidEventDb
import com.dorderex.noos.android.db.RealAndroidReminderDb
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.other.RealAndroidCategoryDb
import com.dorderex.noos.microsoft.model.Calendar
import com.dorderex.noos.microsoft.model.CalendarColor
import com.dorderex.noos.microsoft.model.DateTimeTimeZone
import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.PatternedRecurrence
import com.dorderex.noos.microsoft.model.RecurrenceDayOfWeek
import com.dorderex.noos.microsoft.model.RecurrencePattern
import com.dorderex.noos.microsoft.model.RecurrencePatternType
import com.dorderex.noos.microsoft.model.RecurrenceRange
import com.dorderex.noos.microsoft.model.RecurrenceRangeType
import com.dorderex.noos.ops.SyncData
import com.welmerel.bc2contract.TasksContract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventInstancesTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    private val calendar = resolver.acquireContentProviderClient("com.android.calendar")!!
    private val tasks = resolver.acquireContentProviderClient(TasksContract.AUTHORITY)!!
    private val account = Account("me@example.com", "com.welmerel.bizcal.pro")
    private val cache = LocalIdCache(calendar, tasks)
    /**
     * Event categories go through the tasks client, and everything else goes through the calendar
     * client.
     */
    private val db = EventDbForAndroid(RealAndroidEventDb(calendar, cache), RealAndroidAttendeeDb(calendar, cache),
        RealAndroidCategoryDb(tasks), RealAndroidEventCategoryDb(tasks, cache), RealAndroidReminderDb(calendar, cache))
    private val data = SyncData("me", false, false, mapOf("extra.android.account" to account), false, false, null, null, emptyList())

    @After
    fun close() {
        calendar.close()
        tasks.close()
    }

    private val calendars = CalendarDbForAndroid(RealAndroidCalendarDb(calendar))

    /**
     * The change key is ck- followed by the id, for example ck-C1. The colour's hex value must not
     * be null.
     */
    private fun graphCalendar(id: String, name: String) = Calendar(id, "ck-$id", name, CalendarColor.lightGreen,
        CalendarColor.lightGreen.hex!!, null, false, true, true, true, false)

    /**
     * Builds occurrence M1.<day> of series M1 at 08:00 UTC on the given January day, which is
     * 09:00 in Berlin in winter.
     */
    private fun occurrence(day: String) = Event(id = "M1.$day", type = Event.Type.occurrence, seriesMasterId = "M1",
        start = DateTimeTimeZone("2026-01-${day}T08:00:00.0000000", "UTC"), isAllDay = false)

    @Test
    fun instancesTheServerNoLongerReturnsAreCancelledOnceAndHiddenFromTheCalendar() {
        calendars.insert(data, graphCalendar("C1", "Work"))
        // Every Thursday at 09:00 in Berlin, four times from 1 January 2026.
        val master = Event(
            id = "M1", changeKey = "k1", type = Event.Type.seriesMaster, subject = "Standup", isAllDay = false,
            start = DateTimeTimeZone("2026-01-01T09:00:00.0000000", "W. Europe Standard Time"),
            end = DateTimeTimeZone("2026-01-01T09:15:00.0000000", "W. Europe Standard Time"),
            originalStartTimeZone = "W. Europe Standard Time", originalEndTimeZone = "W. Europe Standard Time",
            recurrence = PatternedRecurrence(
                RecurrencePattern(RecurrencePatternType.weekly, 1, 0, null, listOf(RecurrenceDayOfWeek.thursday)),
                RecurrenceRange(RecurrenceRangeType.numbered, "2026-01-01", numberOfOccurrences = 4, recurrenceTimeZone = "W. Europe Standard Time")
            )
        )
        // The master is stored in calendar C1 with its change key, which is read back on the next
        // line.
        db.insert(data, master, "C1", null)
        assertEquals("k1", db.getEventChangeKey(data, "M1", "C1"))

        // The server returns the occurrences of 1, 8 and 22 January: the 15th was deleted there.
        repeat(2) {
            // This runs twice, and the count of one below shows that the second pass adds no
            // further cancelled row.
            db.setInstances(data, "C1", master, setOf(occurrence("01"), occurrence("08"), occurrence("22")), null,
                "2025-07-01T00:00:00.0000000", "2027-12-31T23:59:59.9999999")
        }
        // Cancelled exceptions point back to the series through ORIGINAL_SYNC_ID and carry
        // STATUS_CANCELED.
        resolver.query(Events.CONTENT_URI, arrayOf(Events.ORIGINAL_INSTANCE_TIME), "${Events.ORIGINAL_SYNC_ID} = ? AND ${Events.STATUS} = ?",
            arrayOf("M1", Events.STATUS_CANCELED.toString()), null)!!.use {
            assertEquals(1, it.count)
            // The expected time is the first instance plus two weeks: 1_767_254_400_000 +
            // 1_209_600_000.
            it.moveToFirst()
            assertEquals(1_768_464_000_000, it.getLong(0)) // 2026-01-15 09:00 Berlin
        }
        // The same window as in the Google test, in epoch milliseconds.
        val january = Uri.parse("content://com.android.calendar/instances/when/1767222000000/1769900400000")
        val begins = resolver.query(january, arrayOf("begin", "title"), null, null, null)!!.use {
            List(it.count) { i -> it.moveToPosition(i); it.getLong(0) to it.getString(1) }
        }
        // The expected starts are one and then two weeks apart (604_800_000 ms per week): 1, 8 and
        // 22 January. The cancelled 15th is missing, and the remaining instances keep the master's
        // title.
        assertEquals(listOf(1_767_254_400_000, 1_767_859_200_000, 1_769_068_800_000).map { it to "Standup" }, begins)
    }

    /** An instance the app changed (a row without sync id or status) gives way to the cancelled marker when the server drops it. */
    @Test
    fun aLocallyChangedInstanceWithoutStatusGoesWhenTheServerDropsIt() {
        calendars.insert(data, graphCalendar("C1", "Work"))
        // This series runs in UTC, and its 15 January instance falls at 1_768_464_000_000.
        val master = Event(id = "M1", changeKey = "k1", type = Event.Type.seriesMaster, subject = "Standup", isAllDay = false,
            start = DateTimeTimeZone("2026-01-01T08:00:00.0000000", "UTC"), end = DateTimeTimeZone("2026-01-01T08:15:00.0000000", "UTC"),
            originalStartTimeZone = "UTC", originalEndTimeZone = "UTC",
            recurrence = PatternedRecurrence(RecurrencePattern(RecurrencePatternType.weekly, 1, 0, null, listOf(RecurrenceDayOfWeek.thursday)),
                RecurrenceRange(RecurrenceRangeType.numbered, "2026-01-01", numberOfOccurrences = 4, recurrenceTimeZone = "UTC")))
        db.insert(data, master, "C1", null)
        // The app moves the instance of 15 January an hour on.
        resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            // The only calendar row is the one inserted above, so the first _ID is its local id.
            put(Events.CALENDAR_ID, resolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) })
            // The row names the series and the instance it replaces but has no _SYNC_ID or STATUS.
            // It starts 3_600_000 ms after the original and lasts 900_000 ms.
            put(Events.ORIGINAL_SYNC_ID, "M1"); put(Events.ORIGINAL_INSTANCE_TIME, 1_768_464_000_000); put(Events.TITLE, "Standup")
            put(Events.DTSTART, 1_768_467_600_000); put(Events.DTEND, 1_768_468_500_000); put(Events.EVENT_TIMEZONE, "UTC")
        })

        // The server returns the occurrences of 1, 8 and 22 January: the 15th was deleted there.
        db.setInstances(data, "C1", master, setOf(occurrence("01"), occurrence("08"), occurrence("22")), null,
            "2025-07-01T00:00:00.0000000", "2027-12-31T23:59:59.9999999")
        // Exactly one row may remain for that original instance time, and it must be cancelled. So
        // the app's moved copy was replaced, not kept next to the marker.
        assertEquals(listOf(Events.STATUS_CANCELED.toString()), resolver.query(Events.CONTENT_URI, arrayOf(Events.STATUS),
            "${Events.ORIGINAL_INSTANCE_TIME} = ?", arrayOf("1768464000000"), null)!!.use { List(it.count) { i -> it.moveToPosition(i); it.getString(0) } })
    }

    @Test
    fun calendarsTheAppCreatesRenamesOrDeletesGoUpAsGraphCalls() {
        calendars.insert(data, graphCalendar("C1", "Work"))
        calendars.insert(data, graphCalendar("C2", "Team"))
        // The change key comes from graphCalendar: ck- followed by the id.
        assertEquals("ck-C1", calendars.getCalendarChangeKey(data, "C1"))
        val c1 = resolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), "${Calendars._SYNC_ID} = ?", arrayOf("C1"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }

        // The app renames C1, deletes C2 and creates a calendar of its own colour.
        resolver.update(android.content.ContentUris.withAppendedId(Calendars.CONTENT_URI, c1),
            ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Work (old)") }, null, null)
        // Plain resolver calls act as the app, so the rename should leave C1 dirty and this delete
        // should leave C2 marked deleted.
        resolver.delete(Calendars.CONTENT_URI, "${Calendars._SYNC_ID} = ?", arrayOf("C2"))
        // A sync-adapter insert with DIRTY set and no _SYNC_ID is the calendar that
        // getNewCalendars must report.
        calendar.insert(Calendars.CONTENT_URI.forSync(account), ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, "Private"); put(Calendars.CALENDAR_COLOR, 0xFF336699.toInt())
            put(Calendars.SYNC_EVENTS, 1); put(Calendars.DIRTY, 1)
        })
        // single() fails unless exactly one new calendar is reported.
        val insert = calendars.getNewCalendars(data).single()
        // Only the ARGB colour 0xFF336699 is given, so no named colour is set, and the hex form
        // drops the alpha byte.
        assertEquals(Triple("Private", null, "#336699"), Triple(insert.name, insert.color, insert.hexColor))
        // C2 is not dirty because it appears among the deleted calendars instead.
        assertEquals(listOf("C1"), calendars.getDirtyCalendars(data).map { it.id })
        assertEquals(listOf("C2"), calendars.getDeletedCalendars(data))

        // The server's copy of the new calendar is written to its row; the upload's delete removes C2.
        calendars.update(data, graphCalendar("C3", "Private"), insert.localId)
        // The update above gives the new row the sync id C3, and this delete removes C2 outright.
        calendars.delete(data, "C2")
        // C3 is clean once the server's copy is written, while C1's rename still waits for upload.
        assertEquals(listOf("C1"), calendars.getDirtyCalendars(data).map { it.id })
        // Syncable calendars are listed by sync id, and the removed C2 is no longer among them.
        assertEquals(listOf("C1", "C3"), calendars.getSyncableCalendars(data))
        // A deleted calendar has no change key left to report.
        assertNull(calendars.getCalendarChangeKey(data, "C2"))
    }
}
