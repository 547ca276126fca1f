package com.dorderex.noos.android

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentValues
import android.content.SyncResult
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.AuthComponent
import com.dorderex.noos.orchestrator.SyncType
import net.openid.appauth.AuthorizationManagementActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.graph.GraphStandIn
import standin.signin.SignInStandIns
import stubs.calendar.CalendarProviderStandIn
import java.util.concurrent.Executors

/** N1: the sync framework's call for a Microsoft account brings Graph's calendars and events down and local events up. */
@RunWith(RobolectricTestRunner::class)
class SyncAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = OkHttpClient.Builder().followRedirects(false).build()
    private val standIns = SignInStandIns.start(app)
    private val graph = GraphStandIn(standIns.microsoft.meUrl)

    init {
        CalendarProviderStandIn.install()
        app.applicationInfo.metaData.putString("noos_graph_url", graph.url)
    }

    @After
    fun stop() {
        graph.stop()
        standIns.stop()
    }

    @Test
    fun microsoftCalendarsAndEventsComeDownAndANewLocalEventGoesUp() {
        val account = signIn("ann@contoso.test")
        val team = graph.addCalendar("ann@contoso.test", "Team")
        graph.addEvent("ann@contoso.test", team, JSONObject("""{"subject":"Review","isAllDay":false,
            "start":{"dateTime":"2026-12-17T09:00:00.0000000","timeZone":"UTC"},
            "end":{"dateTime":"2026-12-17T10:00:00.0000000","timeZone":"UTC"}}"""))

        assertEquals(0L, sync(account).stats.numIoExceptions)
        assertEquals(listOf("Calendar", "Team"), rows(Calendars.CONTENT_URI, Calendars.NAME, "${Calendars.ACCOUNT_NAME} = ?", account.name))
        assertEquals(listOf("Review"), rows(Events.CONTENT_URI, Events.TITLE, "${Events.DELETED} = 0"))

        // The app adds an event to Team; the next sync creates it on the server and keeps its id.
        val teamId = rows(Calendars.CONTENT_URI, Calendars._ID, "${Calendars.NAME} = ?", "Team").single()
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, teamId); put(Events.TITLE, "Lunch"); put(Events.EVENT_TIMEZONE, "UTC")
            put(Events.DTSTART, 1_766_145_600_000); put(Events.DTEND, 1_766_149_200_000)
        })
        assertEquals(0L, sync(account).stats.numIoExceptions)
        val server = graph.events("ann@contoso.test", team).associate { it.getString("subject") to it.getString("id") }
        assertEquals(setOf("Review", "Lunch"), server.keys)
        assertEquals(listOf(server["Lunch"]), rows(Events.CONTENT_URI, Events._SYNC_ID, "${Events.TITLE} = ?", "Lunch"))
    }

    /** Adds the user through the AuthComponent's user manager against the sign-in stand-in. */
    private fun signIn(upn: String): Account {
        standIns.microsoft.addAccount(upn, mail = upn)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val services = setOf(UserService.MICROSOFT_CALENDAR)
        val users = AuthComponent.from(app)!!.userManager()
        val flow = Robolectric.buildActivity(AuthorizationManagementActivity::class.java,
            users.addNewUser(activity, UserType.MICROSOFT_OPEN_ID, services)).setup()
        val page = shadowOf(flow.get()).nextStartedActivity.data!!.toString()
        val redirect = Uri.parse(client.newCall(Request.Builder().url(page).build()).execute().header("Location"))
        flow.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume()
        val added = users.addNewUserResult(UserType.MICROSOFT_OPEN_ID, services, shadowOf(flow.get()).resultIntent)
        while (!added.isComplete) shadowOf(Looper.getMainLooper()).idle()
        return AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro").single()
    }

    /** As the sync framework does: on a sync thread, with the authority's provider client. */
    private fun sync(account: Account): SyncResult {
        val result = SyncResult()
        val provider = app.contentResolver.acquireContentProviderClient("com.android.calendar")!!
        Executors.newSingleThreadExecutor().submit {
            SyncAdapter(app, true, SyncType.CALENDAR).onPerformSync(account, Bundle(), "com.android.calendar", provider, result)
        }.get()
        provider.close()
        return result
    }

    private fun rows(uri: Uri, column: String, selection: String, vararg args: String): List<String> =
        app.contentResolver.query(uri, arrayOf(column), selection, arrayOf(*args), null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }
}
