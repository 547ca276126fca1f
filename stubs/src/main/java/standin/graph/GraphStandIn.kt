// Stand-in for Microsoft Graph's calendar API (beta/users/{principal}/calendars, calendarView/delta,
// events, event attachments), in-process on loopback. It keeps each mailbox's calendars, events and
// attachments as clients write them and answers from them: new change keys on every write, delta
// links that carry what changed or was removed since, pages of PAGE items. Requests must carry a
// bearer token that the Microsoft identity stand-in's /me accepts; its account is the mailbox of
// "me" (the user's id, mail or sign-in name). A series is its master; its occurrences are worked out
// from the master's recurrence (in UTC, as Graph lists them); a changed occurrence becomes an
// exception, a deleted one is left out. The task APIs (Outlook task folders, To Do) are GraphTasks'.
package standin.graph

import com.sun.net.httpserver.HttpExchange
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import net.fortuna.ical4j.model.DateTime
import net.fortuna.ical4j.model.Recur
import net.fortuna.ical4j.model.parameter.Value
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

    /** The mailboxes' task folders, tasks and categories (Outlook and To Do). */
    val tasks = GraphTasks { baseUrl }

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

    /** Another client changes an event; a changed occurrence becomes an exception of its series. */
    @Synchronized
    fun updateEvent(mailbox: String, eventId: String, patch: JSONObject) {
        val box = mailbox(mailbox)
        box.events[eventId]?.merge(patch)?.put("changeKey", newToken("ck-"))?.put("seq", ++sequence)
            ?: createException(box, occurrence(box, eventId)!!, patch)
    }

    /** Another client deletes an event or one occurrence of a series. */
    @Synchronized
    fun deleteEvent(mailbox: String, eventId: String) = deleteEvent(mailbox(mailbox), eventId)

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
        if (parts.size < 4 || parts[0] != "beta" && parts[0] != "v1.0" || parts[1] != "users") return notFound(exchange)
        val principal = parts[2]
        val box = mailbox(if (principal in me) me[0] else principal)
        val q = query(exchange)
        val method = exchange.requestMethod
        val body = if (method == "POST" || method == "PATCH") JSONObject(body(exchange)) else null
        val path = parts.drop(3)
        val result: Any? = when {
            path[0] == "outlook" || path[0] == "todo" -> tasks.handle(box.address, method, path, q, body)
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
            path.size == 5 && path[0] == "calendars" && path[4] == "instances" ->
                box.events[path[3]]?.let { master ->
                    page(occurrences(box, master, q["startDateTime"].orEmpty(), q["endDateTime"].orEmpty(), true), null)
                }
            path.size == 4 && path[0] == "calendars" && path[2] == "events" && path[3] !in box.events &&
                method == "PATCH" -> occurrence(box, path[3])?.let { createException(box, it, body!!) }
            path.size == 4 && path[0] == "calendars" && path[2] == "events" && path[3] !in box.events &&
                method == "DELETE" -> occurrence(box, path[3])?.let { deleteEvent(box, path[3]) }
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
        event.optJSONObject("recurrence")?.let { recurrence ->
            // Graph gives every pattern and range field back, unused ones at their zero values.
            event.put("type", "seriesMaster")
            recurrence.put("pattern", JSONObject().put("interval", 1).put("month", 0).put("dayOfMonth", 0)
                .put("daysOfWeek", JSONArray()).put("firstDayOfWeek", "sunday").put("index", "first")
                .merge(recurrence.getJSONObject("pattern")))
            recurrence.put("range", JSONObject().put("endDate", "0001-01-01").put("numberOfOccurrences", 0)
                .put("recurrenceTimeZone", event.optJSONObject("start")?.optString("timeZone")).merge(recurrence.getJSONObject("range")))
        }
        if (!event.has("isAllDay")) event.put("isAllDay", false)
        event.optJSONObject("start")?.let { if (!event.has("originalStartTimeZone")) event.put("originalStartTimeZone", it.optString("timeZone")) }
        event.optJSONObject("end")?.let { if (!event.has("originalEndTimeZone")) event.put("originalEndTimeZone", it.optString("timeZone")) }
        box.events[event.getString("id")] = event
        return event
    }

    private fun deleteEvent(box: Mailbox, id: String) {
        val event = box.events.remove(id) ?: occurrence(box, id)?.also { cancel(box, it) } ?: return
        box.attachments.remove(id)
        box.removed += Triple(event.getString("calendarId"), id, ++sequence)
        if (event.optString("type") == "seriesMaster") {
            box.events.values.filter { it.optString("seriesMasterId") == id }.forEach { deleteEvent(box, it.getString("id")) }
        }
    }

    /** A left-out occurrence: the master keeps its id among the cancelled ones. */
    private fun cancel(box: Mailbox, occurrence: JSONObject) {
        val master = box.events.getValue(occurrence.getString("seriesMasterId"))
        master.put("cancelled", (master.optJSONArray("cancelled") ?: JSONArray()).put(occurrence.getString("id")))
        master.put("seq", ++sequence)
    }

    /** The occurrence a client addresses by id (`<master id>.<original start>`), as an event of its calendar. */
    private fun occurrence(box: Mailbox, id: String): JSONObject? {
        val master = box.events[id.substringBeforeLast('.', "")] ?: return null
        val start = id.substringAfterLast('.')
        return occurrences(box, master, start, start, true).firstOrNull { it.getString("id") == id }
            ?.put("calendarId", master.getString("calendarId"))
    }

    /** A changed occurrence becomes an exception of its series, kept under the occurrence's id. */
    private fun createException(box: Mailbox, occurrence: JSONObject, patch: JSONObject): JSONObject {
        val exception = JSONObject(occurrence.toString()).merge(patch).put("type", "exception")
            .put("originalStart", occurrence.getJSONObject("start").getString("dateTime").substring(0, 19) + "Z")
            .put("changeKey", newToken("ck-")).put("seq", ++sequence)
        box.events[exception.getString("id")] = exception
        return out(exception)
    }

    /**
     * The master's occurrences starting in [from, to] (Graph date-times, UTC; [inclusive] takes
     * those starting at [to] too), as Graph lists them: in UTC, without cancelled ones and those an
     * exception has taken over.
     */
    private fun occurrences(box: Mailbox, master: JSONObject, from: String, to: String, inclusive: Boolean): List<JSONObject> {
        val start = master.getJSONObject("start")
        val zone = runCatching { ZoneId.of(start.optString("timeZone")) }.getOrDefault(ZoneOffset.UTC)
        val first = LocalDateTime.parse(start.getString("dateTime").removeSuffix("Z"))
        val length = Duration.between(first, LocalDateTime.parse(master.getJSONObject("end").getString("dateTime").removeSuffix("Z")))
        val fromUtc = LocalDateTime.parse(from.removeSuffix("Z"))
        val toUtc = LocalDateTime.parse(to.removeSuffix("Z"))
        val cancelled = master.optJSONArray("cancelled")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val taken = box.events.values.filter { it.optString("seriesMasterId") == master.getString("id") }.map { it.getString("id") }
        fun wall(t: LocalDateTime) = DateTime(t.toInstant(ZoneOffset.UTC).toEpochMilli()).apply { isUtc = true }
        return Recur(rrule(master.getJSONObject("recurrence"), zone))
            .getDates(wall(first), wall(fromUtc.minusDays(2)), wall(toUtc.plusDays(2)), Value.DATE_TIME)
            .map { LocalDateTime.ofEpochSecond(it.time / 1000, 0, ZoneOffset.UTC).atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() }
            .filter { it >= fromUtc && (it < toUtc || inclusive && it == toUtc) }
            .map { utc ->
                // An occurrence has the master's properties but its own id, type, times and no recurrence.
                out(master).apply { remove("recurrence") }
                    .put("id", master.getString("id") + "." + graphTime(utc).substring(0, 19)).put("type", "occurrence")
                    .put("seriesMasterId", master.getString("id"))
                    .put("start", JSONObject().put("dateTime", graphTime(utc)).put("timeZone", "UTC"))
                    .put("end", JSONObject().put("dateTime", graphTime(utc.plus(length))).put("timeZone", "UTC"))
            }
            .filter { it.getString("id") !in cancelled && it.getString("id") !in taken }
    }

    private fun graphTime(t: LocalDateTime) = t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19) + ".0000000"

    /** Graph's recurrence pattern and range as an RRULE, the end date the range's last day in [zone]. */
    private fun rrule(recurrence: JSONObject, zone: ZoneId): String {
        val p = recurrence.getJSONObject("pattern")
        val r = recurrence.getJSONObject("range")
        val days = p.optJSONArray("daysOfWeek")?.let { a -> List(a.length()) { a.getString(it).take(2).uppercase() } }.orEmpty()
        val index = listOf("first", "second", "third", "fourth").indexOf(p.optString("index", "first")) + 1
        val byDay = days.joinToString(",") { if (index == 0) "-1$it" else "$index$it" }
        val rule = mutableListOf("INTERVAL=" + p.optInt("interval", 1))
        when (p.getString("type")) {
            "daily" -> rule += "FREQ=DAILY"
            "weekly" -> rule += listOf("FREQ=WEEKLY", "BYDAY=" + days.joinToString(","))
            "absoluteMonthly" -> rule += listOf("FREQ=MONTHLY", "BYMONTHDAY=" + p.getInt("dayOfMonth"))
            "relativeMonthly" -> rule += listOf("FREQ=MONTHLY", "BYDAY=$byDay")
            "absoluteYearly" -> rule += listOf("FREQ=YEARLY", "BYMONTH=" + p.getInt("month"), "BYMONTHDAY=" + p.getInt("dayOfMonth"))
            "relativeYearly" -> rule += listOf("FREQ=YEARLY", "BYMONTH=" + p.getInt("month"), "BYDAY=$byDay")
        }
        when (r.optString("type")) {
            "endDate" -> rule += "UNTIL=" + r.getString("endDate").replace("-", "") + "T235959Z"
            "numbered" -> rule += "COUNT=" + r.getInt("numberOfOccurrences")
        }
        return rule.sortedBy { !it.startsWith("FREQ") }.joinToString(";")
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
                (it.optString("type") == "seriesMaster" || (it.optJSONObject("end")?.optString("dateTime") ?: "9999") > start) &&
                (it.optJSONObject("start")?.optString("dateTime") ?: "") < end
        }.flatMap { event ->
            listOf(out(event)) + if (event.optString("type") == "seriesMaster") occurrences(box, event, start.ifEmpty { "2000-01-01T00:00:00" }, end.takeIf { it != "9999" } ?: "2100-01-01T00:00:00", false) else emptyList()
        }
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

    private fun notFound(exchange: HttpExchange) =
        respond(exchange, 404, """{"error":{"code":"ErrorItemNotFound"}}""")

    private companion object {
        const val PAGE = 20
    }
}

/** Puts the other object's fields into this one (a PATCH). */
internal fun JSONObject.merge(other: JSONObject) = apply { other.keys().forEach { put(it, other.get(it)) } }
