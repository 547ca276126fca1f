package com.dorderex.noos.android

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.ContentValues
import android.content.SyncResult
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.android.SignInFlows
import com.dorderex.noos.orchestrator.SyncType
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import standin.google.GoogleCalendarStandIn
import standin.graph.GraphStandIn
import java.util.concurrent.Executors

/**
 * The sync back end's start (DeviceLauncher's -Dstart): a Microsoft user signs in, Outlook has put a
 * calendar and an event on Graph, the sync framework calls onPerformSync for the calendar
 * authority; then the app adds an event and the framework syncs again. Prints the calendar
 * provider's rows, the server's events and the SyncResult after each sync.
 */
class SyncStart : Runnable {
    override fun run() {
        val run = SyncRun(RuntimeEnvironment.getApplication())
        try {
            val account = run.signIn("ann@contoso.test")
            val team = run.graph.addCalendar("ann@contoso.test", "Team")
            run.graph.addEvent("ann@contoso.test", team, JSONObject("""{"subject":"Review",
                "start":{"dateTime":"2026-12-17T09:00:00.0000000","timeZone":"UTC"},
                "end":{"dateTime":"2026-12-17T10:00:00.0000000","timeZone":"UTC"}}"""))
            run.print("sync 1", run.sync(account), team)
            run.insertEvent("Team", "Lunch", 1_797_681_600_000)
            run.print("sync 2 (after the app added Lunch)", run.sync(account), team)
        } finally {
            run.stop()
        }
    }
}

/** The device's part in a sync run: sign-in and Graph stand-ins, the framework's call, the provider's rows. */
class SyncRun(val app: Application) {
    private val flows = SignInFlows(app)
    val graph = GraphStandIn(flows.standIns.microsoft.meUrl)
    val google = GoogleCalendarStandIn { flows.standIns.google.hasToken(it) }

    init {
        app.applicationInfo.metaData.putString("noos_graph_url", graph.url)
        app.applicationInfo.metaData.putString("noos_google_url", google.url)
    }

    fun stop() {
        graph.stop()
        google.stop()
        flows.standIns.stop()
    }

    /** Adds the Microsoft user through the AuthComponent's user manager against the sign-in stand-in. */
    fun signIn(upn: String): Account {
        flows.standIns.microsoft.addAccount(upn, mail = upn)
        flows.microsoft(setOf(UserService.MICROSOFT_CALENDAR))
        return AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro").single()
    }

    /** Adds the Google user through the AuthComponent's user manager against the account token stand-in. */
    fun signInGoogle(email: String): Account {
        flows.standIns.google.addAccount(app, email)
        flows.google(email, setOf(UserService.GOOGLE_CALENDAR))
        return AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro").single()
    }

    fun sync(account: Account): SyncResult = frameworkSync(app, account, SyncType.CALENDAR, "com.android.calendar")

    /** The app (not the sync adapter) adds a one-hour event to the named calendar. */
    fun insertEvent(calendar: String, title: String, start: Long) {
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, rows(Calendars.CONTENT_URI, Calendars._ID, "${Calendars.NAME} = ?", calendar).single())
            put(Events.TITLE, title); put(Events.EVENT_TIMEZONE, "UTC"); put(Events.DTSTART, start); put(Events.DTEND, start + 3_600_000)
        })
    }

    fun rows(uri: Uri, column: String, selection: String, vararg args: String): List<String> =
        app.contentResolver.query(uri, arrayOf(column), selection, arrayOf(*args), null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }

    fun print(title: String, result: SyncResult, calendarId: String) {
        println("== $title: $result")
        println("calendars: " + rows(Calendars.CONTENT_URI, "${Calendars.NAME} || ' (' || ${Calendars._SYNC_ID} || ')'", "1"))
        println("events: " + rows(Events.CONTENT_URI, "${Events.TITLE} || ' (' || ifnull(${Events._SYNC_ID}, 'new') || ', dirty ' || ${Events.DIRTY} || ')'", "1"))
        println("server events of Team: " + graph.events("ann@contoso.test", calendarId).map { it.getString("subject") + " (" + it.getString("id") + ")" })
    }
}

/** As the sync framework does: on a sync thread, with the authority's provider client. */
fun frameworkSync(app: Application, account: Account, type: SyncType, authority: String, extras: Bundle = Bundle()): SyncResult {
    val result = SyncResult()
    val provider = app.contentResolver.acquireContentProviderClient(authority)!!
    val thread = Executors.newSingleThreadExecutor()
    thread.submit { SyncAdapter(app, true, type).onPerformSync(account, extras, authority, provider, result) }.get()
    thread.shutdown()
    provider.close()
    return result
}
