// Stand-in for the Google Tasks API v1 (tasks/v1: users/@me/lists, lists/{id}/tasks with insert,
// update, move and delete), in-process on loopback, for the one account whose tokens it accepts
// (`tokenValid`, e.g. the Google account token stand-in's). It keeps the lists and tasks clients
// write: new etags and `updated` times on writes, `updatedMin`, `showDeleted/Completed/Hidden`,
// pages of `maxResults`, the `fields` mask of items, and each task's place as the API orders it:
// a parent and a zero-padded `position` among its siblings, set by `parent`/`previous` on insert
// and move. Deleted tasks stay, flagged, for `showDeleted`.
package standin.google

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import standin.signin.StandInServer
import java.time.Instant

class GoogleTasksStandIn(private val tokenValid: (String) -> Boolean) : StandInServer(tls = false) {

    private val lists = LinkedHashMap<String, JSONObject>()
    private val tasks = LinkedHashMap<String, JSONObject>()    // by task id; "list" inside
    private var sequence = 0

    /** The base URL the app's `noos_google_url` setting takes. */
    val url get() = "$baseUrl/"

    /** Another client adds a task list; returns its id. */
    @Synchronized
    fun addList(title: String): String {
        val id = "L" + (sequence + 1)
        lists[id] = JSONObject().put("kind", "tasks#taskList").put("id", id).put("title", title).touch()
        return id
    }

    /** Another client adds a task as the last of its siblings; returns its id. */
    @Synchronized
    fun addTask(listId: String, title: String, parent: String? = null): String =
        insert(listId, JSONObject().put("title", title).put("status", "needsAction"), parent,
            siblings(listId, parent).lastOrNull()?.getString("id"))

    /** Another client changes a task's due date. */
    @Synchronized
    fun setDue(taskId: String, due: String) {
        tasks.getValue(taskId).put("due", due).touch()
    }

    /** Deletes a list with its tasks. */
    @Synchronized
    fun deleteList(id: String) {
        lists.remove(id)
        tasks.values.removeAll { it.getString("list") == id }
    }

    /** Deletes a task and its subtasks: they stay, flagged, for `showDeleted`. */
    @Synchronized
    fun deleteTask(id: String) {
        val task = tasks.getValue(id).put("deleted", true).touch()
        siblings(task.getString("list"), id).forEach { it.put("deleted", true).touch() }
    }

    /** The server's lists. */
    @Synchronized
    fun lists(): List<JSONObject> = lists.values.map { out(it) }

    /** The list's tasks in the API's order: each top-level task followed by its subtasks. */
    @Synchronized
    fun tasks(listId: String): List<JSONObject> =
        siblings(listId, null).flatMap { listOf(it) + siblings(listId, it.getString("id")) }.map { out(it) }

    private fun JSONObject.touch() = put("seq", ++sequence).put("etag", "\"$sequence\"")
        .put("updated", Instant.ofEpochMilli(System.currentTimeMillis()).toString())

    /** Tasks under the parent (null: top level), not deleted, by position. */
    private fun siblings(listId: String, parent: String?) = tasks.values.filter {
        it.getString("list") == listId && it.optString("parent", null) == parent && !it.optBoolean("deleted")
    }.sortedBy { it.optString("position") }

    /** Puts the task under the parent after previous (first when null) and renumbers the siblings. */
    private fun place(task: JSONObject, parent: String?, previous: String?) {
        val listId = task.getString("list")
        val order = siblings(listId, parent).filter { it !== task }.toMutableList()
        order.add(if (previous == null) 0 else order.indexOfFirst { it.getString("id") == previous } + 1, task)
        if (parent == null) task.remove("parent") else task.put("parent", parent)
        order.forEachIndexed { i, t -> t.put("position", "%020d".format(i)) }
    }

    private fun insert(listId: String, body: JSONObject, parent: String?, previous: String?): String {
        val id = "T" + (sequence + 1)
        tasks[id] = body.put("kind", "tasks#task").put("id", id).put("list", listId).touch()
        place(tasks.getValue(id), parent, previous)
        return id
    }

    /** Writes the task's own fields from a client's body; completion follows status. */
    private fun JSONObject.write(body: JSONObject) = apply {
        for (key in listOf("title", "notes", "status", "due")) if (body.has(key)) put(key, body.get(key)) else remove(key)
        if (optString("status") == "completed") {
            if (!has("completed")) put("completed", Instant.ofEpochMilli(System.currentTimeMillis()).toString())
        } else {
            remove("completed")
        }
        touch()
    }

    override fun handle(exchange: HttpExchange) {
        if (bearer(exchange)?.let(tokenValid) != true) {
            return respond(exchange, 401, """{"error":{"code":401,"message":"Invalid Credentials"}}""")
        }
        val path = exchange.requestURI.path.trim('/').split('/').drop(2)    // after tasks/v1
        val q = query(exchange)
        val method = exchange.requestMethod
        val list = if (path.size >= 2 && path[0] == "lists") path[1].takeIf { it in lists } else null
        val task = if (path.size >= 4 && path[2] == "tasks") tasks[path[3]]?.takeIf { it.getString("list") == list } else null
        when {
            path == listOf("users", "@me", "lists") && method == "GET" ->
                respond(exchange, 200, page(lists.values.toList(), q).put("kind", "tasks#taskLists").toString())
            path == listOf("users", "@me", "lists") && method == "POST" ->
                respond(exchange, 200, out(lists.getValue(addList(JSONObject(body(exchange)).getString("title")))).toString())
            path.size == 4 && path[2] == "lists" && path[3] in lists -> when (method) {
                "PATCH" -> respond(exchange, 200, out(lists.getValue(path[3]).apply {
                    JSONObject(body(exchange)).optString("title", null)?.let { put("title", it) }
                    touch()
                }).toString())
                "DELETE" -> {
                    deleteList(path[3])
                    exchange.sendResponseHeaders(204, -1)
                }
                else -> respond(exchange, 405, """{"error":{"code":405}}""")
            }
            list != null && path.size == 3 && path[2] == "tasks" && method == "GET" -> {
                val since = q["updatedMin"]?.let { Instant.parse(it) }
                val items = tasks.values.filter {
                    it.getString("list") == list && (since == null || !Instant.parse(it.getString("updated")).isBefore(since)) &&
                        (q["showDeleted"] == "true" || !it.optBoolean("deleted")) &&
                        (q["showCompleted"] != "false" || it.optString("status") != "completed") &&
                        (q["showHidden"] == "true" || !it.optBoolean("hidden"))
                }
                respond(exchange, 200, page(items, q).put("kind", "tasks#tasks").toString())
            }
            list != null && path.size == 3 && path[2] == "tasks" && method == "POST" ->
                respond(exchange, 200, out(tasks.getValue(insert(list, JSONObject().write(JSONObject(body(exchange))), q["parent"], q["previous"]))).toString())
            task != null && path.size == 5 && path[4] == "move" && method == "POST" -> {
                place(task, q["parent"], q["previous"])
                respond(exchange, 200, out(task.touch()).toString())
            }
            task != null && path.size == 4 && method == "PUT" ->
                respond(exchange, 200, out(task.write(JSONObject(body(exchange)))).toString())
            task != null && path.size == 4 && method == "DELETE" -> {
                deleteTask(task.getString("id"))
                exchange.sendResponseHeaders(204, -1)
            }
            else -> respond(exchange, 404, """{"error":{"code":404,"message":"Not Found"}}""")
        }
    }

    /** One page of items from the offset in pageToken, and only the fields in `fields=...items(a,b)`. */
    private fun page(items: List<JSONObject>, q: Map<String, String>): JSONObject {
        val from = q["pageToken"]?.toInt() ?: 0
        val size = q["maxResults"]?.toInt() ?: 100
        val fields = q["fields"]?.let { Regex("""items\(([^)]*)\)""").find(it)?.groupValues?.get(1)?.split(',') }
        val result = JSONObject().put("etag", "\"$sequence\"").put("items", JSONArray(items.drop(from).take(size).map {
            out(it).apply { if (fields != null) keys().asSequence().toList().filter { k -> k !in fields }.forEach { k -> remove(k) } }
        }))
        return if (from + size < items.size) result.put("nextPageToken", (from + size).toString()) else result
    }

    private fun out(item: JSONObject) = JSONObject(item.toString()).apply { remove("seq"); remove("list") }
}
