// Stand-in for a CalDAV server (calendar home and calendar collections), in-process on loopback.
// It keeps accounts (user name and password, checked as basic credentials on every request) and
// each account's calendar collections with their name, component types (VTODO, VEVENT), colour and
// tasks; every change gives the collection a new ctag and sync token. PROPFIND on the calendar
// home (/calendars/<user>/) answers the home and, with depth 1, its collections: the requested
// properties it has in a 200 propstat, the others in a 404 propstat.
package standin.caldav

import com.sun.net.httpserver.HttpExchange
import org.w3c.dom.Element
import standin.signin.StandInServer
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

class CalDavStandIn : StandInServer(tls = false) {

    private class Collection(var name: String, val components: List<String>, var color: String?) {
        var ctag = 0
        val tasks = LinkedHashMap<String, String>()    // uid -> summary
    }

    private val passwords = HashMap<String, String>()
    private val homes = HashMap<String, LinkedHashMap<String, Collection>>()
    private var sequence = 0

    /** Adds an account; returns its calendar home URL (what a user's calendar_url holds). */
    @Synchronized
    fun addAccount(user: String, password: String): String {
        passwords[user] = password
        homes.getOrPut(user) { LinkedHashMap() }
        return "$baseUrl${homePath(user)}"
    }

    /** Another client creates a collection in the user's home; returns its href. */
    @Synchronized
    fun addCollection(user: String, id: String, name: String, components: List<String> = listOf("VTODO"), color: String? = null): String {
        homes.getValue(user)[id] = Collection(name, components, color).apply { ctag = ++sequence }
        return href(user, id)
    }

    /** Another client adds a task to a collection: a new ctag and sync token. */
    @Synchronized
    fun addTask(user: String, id: String, uid: String, summary: String) {
        homes.getValue(user).getValue(id).apply { tasks[uid] = summary; ctag = ++sequence }
    }

    /** Another client renames a collection: a new ctag and sync token. */
    @Synchronized
    fun rename(user: String, id: String, name: String) {
        homes.getValue(user).getValue(id).apply { this.name = name; ctag = ++sequence }
    }

    /** Another client deletes a collection with its tasks. */
    @Synchronized
    fun removeCollection(user: String, id: String) {
        homes.getValue(user).remove(id)
    }

    /** The user's collections as "href name [components] tasks". */
    @Synchronized
    fun collections(user: String): List<String> = homes.getValue(user).map { (id, c) ->
        "${href(user, id)} ${c.name} ${c.components} tasks=${c.tasks.values}"
    }

    private fun homePath(user: String) = "/calendars/$user/"

    private fun href(user: String, id: String) = "${homePath(user)}$id/"

    override fun handle(exchange: HttpExchange) {
        val user = basicUser(exchange)
            ?: return respondXml(exchange, 401, "", "WWW-Authenticate" to "Basic realm=\"CalDAV\"")
        if (exchange.requestMethod != "PROPFIND") return respondXml(exchange, 405, "")
        val path = exchange.requestURI.path
        val home = homes.getValue(user)
        val id = path.removePrefix(homePath(user)).trimEnd('/')
        if (!path.startsWith(homePath(user)) || (id.isNotEmpty() && id !in home)) return respondXml(exchange, 404, "")
        val asked = requestedProperties(body(exchange))
        val responses = StringBuilder()
        if (id.isEmpty()) {
            responses.append(response(homePath(user), null, asked))
            if (exchange.requestHeaders.getFirst("Depth") != "0") {
                home.forEach { (cid, c) -> responses.append(response(href(user, cid), c, asked)) }
            }
        } else {
            responses.append(response(href(user, id), home.getValue(id), asked))
        }
        respondXml(exchange, 207, "<d:multistatus $NAMESPACES>$responses</d:multistatus>")
    }

    /** The account whose basic credentials the request carries, or null. */
    private fun basicUser(exchange: HttpExchange): String? {
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!auth.startsWith("Basic ")) return null
        val (user, password) = String(Base64.getDecoder().decode(auth.removePrefix("Basic ")), Charsets.UTF_8)
            .split(':', limit = 2).takeIf { it.size == 2 } ?: return null
        return user.takeIf { passwords[it] == password }
    }

    /** The (namespace, local name) pairs of the propfind's prop; null for allprop or no body. */
    private fun requestedProperties(body: String): List<Pair<String, String>>? {
        if (body.isBlank()) return null
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(body.byteInputStream())
        val prop = doc.getElementsByTagNameNS("DAV:", "prop").item(0) as Element? ?: return null
        val children = prop.childNodes
        return (0 until children.length).mapNotNull { children.item(it) as? Element }
            .map { it.namespaceURI.orEmpty() to it.localName }
    }

    /** One DAV: response: the known properties of the home (collection null) or a collection. */
    private fun response(href: String, c: Collection?, asked: List<Pair<String, String>>?): String {
        val known = LinkedHashMap<Pair<String, String>, String>()
        known[DAV to "resourcetype"] = if (c == null) "<d:collection/>" else "<d:collection/><c:calendar/>"
        if (c != null) {
            known[DAV to "displayname"] = escape(c.name)
            known[CS to "getctag"] = "\"${c.ctag}\""
            known[DAV to "sync-token"] = "$baseUrl/ns/sync/${c.ctag}"
            known[CALDAV to "supported-calendar-component-set"] = c.components.joinToString("") { "<c:comp name=\"$it\"/>" }
            c.color?.let { known[ICAL to "calendar-color"] = it }
        }
        val found = (asked ?: known.keys.toList()).filter { it in known }
        val missing = asked.orEmpty().filter { it !in known }
        val sb = StringBuilder("<d:response><d:href>").append(escape(href)).append("</d:href>")
        if (found.isNotEmpty()) {
            sb.append("<d:propstat><d:prop>")
            found.forEach { sb.append(element(it, known.getValue(it))) }
            sb.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>")
        }
        if (missing.isNotEmpty()) {
            sb.append("<d:propstat><d:prop>")
            missing.forEach { sb.append(element(it, "")) }
            sb.append("</d:prop><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat>")
        }
        return sb.append("</d:response>").toString()
    }

    private fun element(name: Pair<String, String>, content: String): String {
        val (ns, local) = name
        return "<x:$local xmlns:x=\"${escape(ns)}\">$content</x:$local>"
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun respondXml(exchange: HttpExchange, code: Int, xml: String, vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val bytes = (if (xml.isEmpty()) "" else "<?xml version=\"1.0\" encoding=\"utf-8\"?>$xml").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/xml; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private companion object {
        const val DAV = "DAV:"
        const val CS = "http://calendarserver.org/ns/"
        const val CALDAV = "urn:ietf:params:xml:ns:caldav"
        const val ICAL = "http://apple.com/ns/ical/"
        const val NAMESPACES = "xmlns:d=\"DAV:\" xmlns:c=\"$CALDAV\""
    }
}
