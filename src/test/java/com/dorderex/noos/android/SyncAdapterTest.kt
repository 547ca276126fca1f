package com.dorderex.noos.android

import android.accounts.Account
import android.content.ContentValues
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import com.welmerel.bc2contract.TasksContract.EventAttachments
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.calendar.CalendarProviderStandIn

/** The sync framework's call for a Microsoft account brings Graph's calendars and events down and local events up. */
@RunWith(RobolectricTestRunner::class)
class SyncAdapterTest {
    init {
        CalendarProviderStandIn.install()
    }

    private val run = SyncRun(RuntimeEnvironment.getApplication())

    @After
    fun stop() = run.stop()

    @Test
    fun microsoftCalendarsAndEventsComeDownAndANewLocalEventGoesUp() {
        val account = run.signIn("ann@contoso.test")
        val team = run.graph.addCalendar("ann@contoso.test", "Team")
        run.graph.addEvent("ann@contoso.test", team, JSONObject("""{"subject":"Review",
            "start":{"dateTime":"2026-12-17T09:00:00.0000000","timeZone":"UTC"},
            "end":{"dateTime":"2026-12-17T10:00:00.0000000","timeZone":"UTC"}}"""))

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Calendar", "Team"), run.rows(Calendars.CONTENT_URI, Calendars.NAME, "${Calendars.ACCOUNT_NAME} = ?", account.name))
        assertEquals(listOf("Review"), run.rows(Events.CONTENT_URI, Events.TITLE, "${Events.DELETED} = 0"))

        // The app adds an event to Team; the next sync creates it on the server and keeps its id.
        run.insertEvent("Team", "Lunch", 1_797_681_600_000)
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        val server = run.graph.events("ann@contoso.test", team).associate { it.getString("subject") to it.getString("id") }
        assertEquals(setOf("Review", "Lunch"), server.keys)
        assertEquals(listOf(server["Lunch"]), run.rows(Events.CONTENT_URI, Events._SYNC_ID, "${Events.TITLE} = ?", "Lunch"))

        // The app renames Lunch, attaches a file link to it and deletes Review: the server follows, and nothing is left to upload.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.insert(EventAttachments.CONTENT_URI, ContentValues().apply {
            put("eventId", run.rows(Events.CONTENT_URI, Events._ID, "${Events.TITLE} = ?", "Lunch").single())
            put("name", "menu.pdf"); put("sourceUrl", "https://files.test/menu.pdf"); put("provider", "Other"); put("mimeType", "application/pdf")
        })
        resolver.update(Events.CONTENT_URI, ContentValues().apply { put(Events.TITLE, "Team lunch") }, "${Events.TITLE} = ?", arrayOf("Lunch"))
        resolver.delete(Events.CONTENT_URI, "${Events.TITLE} = ?", arrayOf("Review"))
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Team lunch"), run.graph.events("ann@contoso.test", team).map { it.getString("subject") })
        assertEquals(listOf("Team lunch"), run.rows(Events.CONTENT_URI, Events.TITLE, "${Events.DIRTY} = 0 OR ${Events.DIRTY} IS NULL"))
        assertEquals(listOf(true), run.graph.events("ann@contoso.test", team).map { it.getBoolean("hasAttachments") })
        assertEquals(listOf("menu.pdf"), run.rows(EventAttachments.CONTENT_URI, "name", "sync_external_id LIKE 'att-%' AND sync_changed_flag = 0"))
    }

    /** A series comes down with its instances; an occurrence Outlook moves or deletes follows on the next sync. */
    @Test
    fun aSeriesComesDownAndItsChangedAndDeletedOccurrencesFollow() {
        val (account, master) = standupSeriesSynced()
        assertEquals(List(4) { "Standup" }, instances())

        run.graph.updateEvent("ann@contoso.test", "$master.2026-12-15T08:00:00", JSONObject("""{"subject":"Standup (moved)",
            "start":{"dateTime":"2026-12-15T10:00:00.0000000","timeZone":"UTC"},"end":{"dateTime":"2026-12-15T10:15:00.0000000","timeZone":"UTC"}}"""))
        run.graph.deleteEvent("ann@contoso.test", "$master.2026-12-16T08:00:00")
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Standup", "Standup", "Standup (moved)"), instances())
    }

    /** An occurrence Outlook renames comes on the next delta page without its series master; it still comes down. */
    @Test
    fun aChangedOccurrenceComesDownWithoutItsMaster() {
        val (account, master) = standupSeriesSynced()

        run.graph.updateEvent("ann@contoso.test", "$master.2026-12-15T08:00:00", JSONObject("""{"subject":"Standup (renamed)"}"""))
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Standup (renamed)"), run.rows(Events.CONTENT_URI, Events.TITLE, "${Events.ORIGINAL_SYNC_ID} = ?", master))
    }

    /** Signs ann in, puts a daily "Standup" series of four on Graph and syncs it down; the account and the master's id. */
    private fun standupSeriesSynced(): Pair<Account, String> {
        val account = run.signIn("ann@contoso.test")
        val calendar = run.graph.calendars("ann@contoso.test").single().getString("id")
        val master = run.graph.addEvent("ann@contoso.test", calendar, JSONObject("""{"subject":"Standup",
            "start":{"dateTime":"2026-12-14T09:00:00.0000000","timeZone":"Europe/Berlin"},
            "end":{"dateTime":"2026-12-14T09:15:00.0000000","timeZone":"Europe/Berlin"},
            "recurrence":{"pattern":{"type":"daily","interval":1},
                "range":{"type":"numbered","startDate":"2026-12-14","numberOfOccurrences":4}}}"""))
        run.sync(account)
        return account to master
    }

    /** A file link the app attaches to a new event without a mime type goes up with the event. */
    @Test
    fun aLinkWithoutMimeTypeGoesUpWithItsEvent() {
        val account = run.signIn("ann@contoso.test")
        val team = run.graph.addCalendar("ann@contoso.test", "Team")
        run.sync(account)

        run.insertEvent("Team", "Lunch", 1_797_681_600_000)
        RuntimeEnvironment.getApplication().contentResolver.insert(EventAttachments.CONTENT_URI, ContentValues().apply {
            put("eventId", run.rows(Events.CONTENT_URI, Events._ID, "${Events.TITLE} = ?", "Lunch").single())
            put("name", "menu"); put("sourceUrl", "https://files.test/menu"); put("provider", "Other")
        })
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf(true), run.graph.events("ann@contoso.test", team).map { it.getBoolean("hasAttachments") })
        assertEquals(listOf("menu"), run.rows(EventAttachments.CONTENT_URI, "name", "sync_external_id LIKE 'att-%' AND sync_changed_flag = 0"))
    }

    /** A Google account's calendars and events come down; an event deleted on Google follows. */
    @Test
    fun googleCalendarsAndEventsComeDownAndACancelledEventGoes() {
        val account = run.signInGoogle("carol@gmail.test")
        run.google.addColor("7", "#42d692", "#1d1d1d")
        run.google.addCalendar("carol@gmail.test", "Carol", "Europe/Berlin", "7", primary = true)
        val dinner = run.google.addEvent("carol@gmail.test", JSONObject("""{"summary":"Dinner",
            "start":{"dateTime":"2026-12-18T19:00:00+01:00"},"end":{"dateTime":"2026-12-18T21:00:00+01:00"}}"""))

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(listOf("Carol"), run.rows(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME, "${Calendars.ACCOUNT_NAME} = ?", account.name))
        assertEquals(listOf("Dinner"), run.rows(Events.CONTENT_URI, Events.TITLE, "${Events.DELETED} = 0"))
        run.google.deleteEvent(dinner)
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        assertEquals(emptyList<String>(), run.rows(Events.CONTENT_URI, Events.TITLE, "1"))
    }

    private fun instances() = run.rows(Instances.CONTENT_URI.buildUpon().appendPath("1797206400000").appendPath("1797811200000").build(),
        Instances.TITLE, "1").sorted()
}
