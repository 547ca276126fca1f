// Stand-in for the Google Calendar API v3 (calendar/v3: users/me/calendarList, colors,
// calendars/{id}/events), in-process on loopback, for the one account whose tokens it accepts
// (`tokenValid`, e.g. the Google account token stand-in's). It keeps the calendars and events other
// clients write and answers from them: a new etag on every write, sync tokens that give what
// changed since (deleted calendars as deleted, deleted events as cancelled), and the colour palette
// a run gives, with the time it last changed.
package standin.google

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import standin.signin.StandInServer
import java.time.Instant

class GoogleCalendarStandIn(private val tokenValid: (String) -> Boolean) : StandInServer(tls = false) {

    private val calendars = LinkedHashMap<String, JSONObject>()
    private val events = LinkedHashMap<String, JSONObject>()    // by event id; "calendarId" inside
    private var sequence = 0
    private val palette = JSONObject()
    private var paletteUpdated = Instant.now().toString()

    /** The base URL the app's `noos_google_url` setting takes. */
    val url get() = "$baseUrl/"

    /** Google adds a colour (background and foreground as "#rrggbb") to its palette of calendar and event colours. */
    @Synchronized
    fun addColor(id: String, background: String, foreground: String) {
        palette.put(id, JSONObject().put("background", background).put("foreground", foreground))
        paletteUpdated = Instant.now().toString()
    }

    /** Another client adds a calendar in the palette's colour `colorId` to the account's list; returns its id. */
    @Synchronized
    fun addCalendar(id: String, summary: String, timeZone: String, colorId: String, primary: Boolean = false): String {
        val color = palette.getJSONObject(colorId)
        calendars[id] = JSONObject().put("id", id).put("summary", summary).put("timeZone", timeZone).put("colorId", colorId)
            .put("backgroundColor", color.getString("background")).put("foregroundColor", color.getString("foreground"))
            .put("primary", primary).put("selected", true).put("accessRole", "owner").touch()
        return id
    }

    /** Another client adds an event (Calendar API event JSON) to a calendar; returns its id. */
    @Synchronized
    fun addEvent(calendarId: String, event: JSONObject): String {
        val id = "e" + (sequence + 1)
        events[id] = event.put("id", id).put("status", "confirmed").put("calendarId", calendarId).touch()
        return id
    }

    /** Another client deletes an event: it stays, cancelled, for sync tokens. */
    @Synchronized
    fun deleteEvent(id: String) {
        events.getValue(id).put("status", "cancelled").touch()
    }

    private fun JSONObject.touch() = put("seq", ++sequence).put("etag", "\"$sequence\"")

    override fun handle(exchange: HttpExchange) {
        if (bearer(exchange)?.let(tokenValid) != true) {
            return respond(exchange, 401, """{"error":{"code":401,"message":"Invalid Credentials"}}""")
        }
        val path = exchange.requestURI.path.trim('/').split('/')
        val since = query(exchange)["syncToken"]?.toIntOrNull() ?: 0
        when {
            path == listOf("calendar", "v3", "colors") -> respond(exchange, 200, JSONObject()
                .put("updated", paletteUpdated).put("calendar", palette).put("event", palette).toString())
            path == listOf("calendar", "v3", "users", "me", "calendarList") ->
                respond(exchange, 200, list(calendars.values.filter { it.getInt("seq") > since }).toString())
            path.size == 5 && path[2] == "calendars" && path[4] == "events" && path[3] in calendars ->
                respond(exchange, 200, list(events.values.filter {
                    it.getString("calendarId") == path[3] && it.getInt("seq") > since &&
                        (since > 0 || it.getString("status") != "cancelled")
                }).put("timeZone", calendars.getValue(path[3]).getString("timeZone"))
                    .put("defaultReminders", JSONArray()).toString())
            else -> respond(exchange, 404, """{"error":{"code":404,"message":"Not Found"}}""")
        }
    }

    /** One page with everything asked for and the sync token of now. */
    private fun list(items: List<JSONObject>) = JSONObject().put("etag", "\"$sequence\"")
        .put("nextSyncToken", sequence.toString())
        .put("items", JSONArray(items.map { JSONObject(it.toString()).apply { remove("seq"); remove("calendarId") } }))
}
