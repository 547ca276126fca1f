// Stand-in for Microsoft Graph's calendar API (beta/users/{principal}/calendars, calendarView/delta,
// events, event attachments), in-process on loopback. It keeps each mailbox's calendars, events and
// attachments as clients write them and answers from them: new change keys on every write, delta
// links that carry what changed or was removed since, pages of PAGE items. Requests must carry a
// bearer token that the Microsoft identity stand-in's /me accepts; its account is the mailbox of
// "me" (the user's id, mail or sign-in name). Series are kept as their masters; occurrences are not
// expanded.
package standin.graph

import com.sun.net.httpserver.HttpExchange
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import standin.signin.StandInServer

class GraphStandIn(private val meUrl: String) : StandInServer(tls = false) {

    private class Mailbox(val address: String) {
        val calendars = LinkedHashMap<String, JSONObject>()
        val events = LinkedHashMap<String, JSONObject>()            // by event id; "calendarId" inside
        val removed = mutableListOf<Triple<String, String, Int>>()  // calendar id, event id, sequence
        val attachments = mutableMapOf<String, MutableList<JSONObject>>()
    }

    private val mailboxes = mutableMapOf<String, Mailbox>()
    private val pages = mutableMapOf<String, Pair<List<JSONObject>, String?>>()
    private var sequence = 0

    /** The base URL the app's `noos_graph_url` setting takes. */
    val url get() = "$baseUrl/"

    /** Another client (Outlook) adds a calendar to the mailbox; returns its id. */
    @Synchronized
    fun addCalendar(mailbox: String, name: String): String =
        createCalendar(mailbox(mailbox), JSONObject().put("name", name)).getString("id")

    /** Another client adds an event (Graph event JSON) to a calendar; returns its id. */
    @Synchronized
    fun addEvent(mailbox: String, calendarId: String, event: JSONObject): String =
        createEvent(mailbox(mailbox), calendarId, event).getString("id")

    /** The mailbox's calendars as Graph JSON. */
    @Synchronized
    fun calendars(mailbox: String): List<JSONObject> = mailbox(mailbox).calendars.values.toList()

    /** The events of one calendar as Graph JSON. */
    @Synchronized
    fun events(mailbox: String, calendarId: String): List<JSONObject> =
        mailbox(mailbox).events.values.filter { it.getString("calendarId") == calendarId }.map { out(it) }

    private fun mailbox(address: String) = mailboxes.getOrPut(address.lowercase()) {
        Mailbox(address).also { createCalendar(it, JSONObject().put("name", "Calendar").put("isDefaultCalendar", true)) }
    }

    override fun handle(exchange: HttpExchange) {
        val me = me(exchange) ?: return respond(exchange, 401, """{"error":{"code":"InvalidAuthenticationToken"}}""")
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.size < 4 || parts[0] != "beta" || parts[1] != "users") return notFound(exchange)
        val principal = parts[2]
        val box = mailbox(if (principal in me) me[0] else principal)
        val q = query(exchange)
        val method = exchange.requestMethod
        val body = if (method == "POST" || method == "PATCH") JSONObject(body(exchange)) else null
        val path = parts.drop(3)
        val result: Any? = when {
            path == listOf("calendars") && method == "GET" ->
                q["\$skip"]?.let { pages.remove(it)?.let { (items, _) -> page(items, null) } } ?: page(box.calendars.values.toList(), null)
            path == listOf("calendars") && method == "POST" -> createCalendar(box, body!!)
            path.size == 2 && path[0] == "calendars" -> box.calendars[path[1]]?.let { calendar ->
                when (method) {
                    "PATCH" -> calendar.merge(body!!).put("changeKey", newToken("ck-"))
                    "DELETE" -> deleteCalendar(box, path[1])
                    else -> null
                }
            }
            path.size == 4 && path[0] == "calendars" && path[2] == "calendarView" && path[3] == "delta" ->
                box.calendars[path[1]]?.let { delta(box, path[1], q) }
            path.size == 3 && path[0] == "calendars" && path[2] == "events" && method == "POST" ->
                box.calendars[path[1]]?.let { createEvent(box, path[1], body!!) }?.let { out(it) }
            path.size == 4 && path[0] == "calendars" && path[2] == "events" ->
                box.events[path[3]]?.takeIf { it.getString("calendarId") == path[1] }?.let { event ->
                    when (method) {
                        "GET" -> out(event)
                        "PATCH" -> out(event.merge(body!!).put("changeKey", newToken("ck-")).put("seq", ++sequence))
                        "DELETE" -> deleteEvent(box, path[3])
                        else -> null
                    }
                }
            path.size >= 3 && path[0] == "events" && path[2] == "attachments" ||
                path.size >= 5 && path[0] == "calendars" && path[4] == "attachments" -> {
                val eventId = if (path[0] == "events") path[1] else path[3]
                if (eventId in box.events) attachments(box, eventId, method, body, path.last(), q["\$filter"]) else null
            }
            else -> null
        }
        when (result) {
            null -> notFound(exchange)
            is Unit -> exchange.sendResponseHeaders(204, -1)
            else -> respond(exchange, if (method == "POST") 201 else 200, result.toString())
        }
    }

    /** The caller's mailbox names (sign-in name first, then id and mail), or null for a refused token. */
    private fun me(exchange: HttpExchange): List<String>? {
        val token = bearer(exchange) ?: return null
        val connection = URL(meUrl).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (connection.responseCode != 200) return null
        val me = JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8))
        return listOfNotNull(me.getString("userPrincipalName"), me.getString("id"), me.optString("mail").takeIf { it.isNotEmpty() && it != "null" })
    }

    private fun createCalendar(box: Mailbox, insert: JSONObject): JSONObject {
        val calendar = JSONObject().put("id", newToken("cal-")).put("changeKey", newToken("ck-"))
            .put("color", "auto").put("hexColor", "").put("isDefaultCalendar", false)
            .put("canViewPrivateItems", true).put("canEdit", true).put("canShare", true).put("isSharedWithMe", false)
            .put("owner", JSONObject().put("name", box.address).put("address", box.address))
            .merge(insert)
        box.calendars[calendar.getString("id")] = calendar
        return calendar
    }

    private fun deleteCalendar(box: Mailbox, id: String) {
        box.calendars.remove(id)
        box.events.values.filter { it.getString("calendarId") == id }.forEach { deleteEvent(box, it.getString("id")) }
    }

    private fun createEvent(box: Mailbox, calendarId: String, insert: JSONObject): JSONObject {
        val event = JSONObject().put("id", newToken("ev-")).put("type", "singleInstance")
            .put("organizer", JSONObject().put("emailAddress", JSONObject().put("name", box.address).put("address", box.address)))
            .merge(insert).put("changeKey", newToken("ck-")).put("calendarId", calendarId).put("seq", ++sequence)
        if (event.optJSONObject("recurrence") != null) event.put("type", "seriesMaster")
        if (!event.has("isAllDay")) event.put("isAllDay", false)
        event.optJSONObject("start")?.let { if (!event.has("originalStartTimeZone")) event.put("originalStartTimeZone", it.optString("timeZone")) }
        event.optJSONObject("end")?.let { if (!event.has("originalEndTimeZone")) event.put("originalEndTimeZone", it.optString("timeZone")) }
        box.events[event.getString("id")] = event
        return event
    }

    private fun deleteEvent(box: Mailbox, id: String) {
        val event = box.events.remove(id) ?: return
        box.attachments.remove(id)
        box.removed += Triple(event.getString("calendarId"), id, ++sequence)
    }

    /**
     * calendarView/delta: without a delta token every event of the calendar in the window, with
     * one what changed (or was removed) since; the last page's delta link holds the token of now.
     */
    private fun delta(box: Mailbox, calendarId: String, q: Map<String, String>): Any? {
        q["\$skiptoken"]?.let { return pages.remove(it)?.let { (items, delta) -> page(items, delta) } }
        val since = q["\$deltatoken"]?.toIntOrNull() ?: 0
        val start = q["startDateTime"].orEmpty()
        val end = q["endDateTime"] ?: "9999"
        val changed = box.events.values.filter {
            it.getString("calendarId") == calendarId && it.getInt("seq") > since &&
                (it.optJSONObject("end")?.optString("dateTime") ?: "9999") > start &&
                (it.optJSONObject("start")?.optString("dateTime") ?: "") < end
        }.map { out(it) }
        val removed = if (since == 0) emptyList() else box.removed.filter { it.first == calendarId && it.third > since }
            .map { JSONObject().put("id", it.second).put("@removed", JSONObject().put("reason", "deleted")) }
        val deltaLink = "$baseUrl/beta/users/${box.address}/calendars/$calendarId/calendarView/delta?\$deltatoken=$sequence"
        return page(changed + removed, deltaLink)
    }

    /** The first PAGE items; a next link (skip token) keeps the rest, the last page the delta link. */
    private fun page(items: List<JSONObject>, deltaLink: String?): JSONObject {
        val result = JSONObject().put("value", JSONArray(items.take(PAGE)))
        if (items.size > PAGE) {
            val token = newToken("skip-")
            pages[token] = items.drop(PAGE) to deltaLink
            result.put("@odata.nextLink", "$baseUrl/beta/next?\$skiptoken=$token&\$skip=$token")
        } else if (deltaLink != null) {
            result.put("@odata.deltaLink", deltaLink)
        }
        return result
    }

    private fun attachments(box: Mailbox, eventId: String, method: String, body: JSONObject?, last: String, filter: String?): Any? {
        val list = box.attachments.getOrPut(eventId) { mutableListOf() }
        return when (method) {
            "GET" -> JSONObject().put("value", JSONArray(list.filter { filter == null || filter.contains(it.getString("@odata.type").removePrefix("#")) }))
            "POST" -> JSONObject().put("id", newToken("att-")).merge(body!!).also { list += it; touch(box, eventId) }
            "DELETE" -> if (list.removeAll { it.getString("id") == last }) touch(box, eventId) else null
            else -> null
        }
    }

    private fun touch(box: Mailbox, eventId: String) {
        box.events.getValue(eventId).put("changeKey", newToken("ck-")).put("seq", ++sequence)
    }

    /** The event as Graph sends it: without the stand-in's own fields. */
    private fun out(event: JSONObject) = JSONObject(event.toString()).apply {
        remove("seq")
        remove("calendarId")
        put("hasAttachments", mailboxes.values.any { !it.attachments[getString("id")].isNullOrEmpty() })
    }

    private fun JSONObject.merge(other: JSONObject) = apply { other.keys().forEach { put(it, other.get(it)) } }

    private fun notFound(exchange: HttpExchange) =
        respond(exchange, 404, """{"error":{"code":"ErrorItemNotFound"}}""")

    private companion object {
        const val PAGE = 20
    }
}
