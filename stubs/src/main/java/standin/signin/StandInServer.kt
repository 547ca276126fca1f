// Shared plumbing of the sign-in stand-ins (Microsoft identity, Dropbox, Google account tokens):
// a small in-process HTTP(S) server on 127.0.0.1 with form, JSON and redirect helpers.
package standin.signin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * A loopback server on 127.0.0.1 and a free port; with [tls] it serves HTTPS with the stand-in
 * certificate of [StandInTls] on port 443 of [StandInTls.address], for clients that take a host
 * name without a port (the Dropbox SDK).
 */
abstract class StandInServer(tls: Boolean) {
    private val server: HttpServer = if (tls) {
        HttpsServer.create(InetSocketAddress(InetAddress.getByName(StandInTls.address), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        }
    } else {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    }

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "sign-in-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                respond(exchange, 500, json("error" to "server_error", "error_description" to e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** The loopback address. */
    val host: String get() = server.address.address.hostAddress

    /** "address:port". */
    val hostAndPort: String get() = "$host:${server.address.port}"

    /** "http(s)://address:port". */
    val baseUrl: String get() = (if (server is HttpsServer) "https://" else "http://") + hostAndPort

    fun stop() = server.stop(0)

    protected abstract fun handle(exchange: HttpExchange)

    protected fun query(exchange: HttpExchange): Map<String, String> = parseForm(exchange.requestURI.rawQuery)

    protected fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    protected fun form(exchange: HttpExchange): Map<String, String> = parseForm(body(exchange))

    protected fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    protected fun respond(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    protected fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    companion object {
        /** A new unique id or token: the prefix and a random UUID's hex digits. */
        fun newToken(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")

        fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val i = it.indexOf('=')
                if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
            }

        fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

        /** A JSON object of strings, booleans, numbers, nulls and nested raw JSON ([Raw]). */
        fun json(vararg fields: Pair<String, Any?>): String = fields.joinToString(",", "{", "}") { (k, v) ->
            quote(k) + ":" + when (v) {
                null -> "null"
                is Boolean, is Number -> v.toString()
                is Raw -> v.json
                else -> quote(v.toString())
            }
        }

        private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    /** Already-encoded JSON to nest in [json]. */
    class Raw(val json: String)
}
