// Stand-in for Microsoft Graph's task APIs, served by GraphStandIn on loopback: the Outlook task
// folders and tasks with their reference attachments and the master categories
// (beta/users/{principal}/outlook/...), and the To Do view of the same folders and tasks
// (v1.0/users/{principal}/todo/lists/{list}/tasks, tasks/delta, checklistItems, attachments). As in
// a mailbox, a To Do list is a task folder under the same id and a To Do task an Outlook task
// (its title the subject, its @odata.etag the change key as W/"..."). It keeps what clients write:
// new change keys on writes, Outlook lists paged by $skip, To Do delta links that carry what changed
// or was removed since.
package standin.graph

import org.json.JSONArray
import org.json.JSONObject
import standin.signin.StandInServer

class GraphTasks internal constructor(private val baseUrl: () -> String) {

    private class Box(val address: String) {
        val folders = LinkedHashMap<String, JSONObject>()
        val tasks = LinkedHashMap<String, JSONObject>()             // Outlook fields + "folderId", "seq"
        val removed = mutableListOf<Triple<String, String, Int>>()  // folder id, task id, sequence
        val checkList = mutableMapOf<String, MutableList<JSONObject>>()
        val attachments = mutableMapOf<String, MutableList<JSONObject>>()
        val categories = LinkedHashMap<String, JSONObject>()
    }

    private val boxes = mutableMapOf<String, Box>()
    private var sequence = 0

    /** Another client adds a task folder (To Do: a list); returns its id. */
    @Synchronized
    fun addFolder(mailbox: String, name: String): String = createFolder(box(mailbox), JSONObject().put("name", name)).getString("id")

    /** Another client adds a task (Outlook task JSON, e.g. a subject) to a folder; returns its id. */
    @Synchronized
    fun addTask(mailbox: String, folderId: String, task: JSONObject): String = createTask(box(mailbox), folderId, task).getString("id")

    /** Another client (To Do) adds a checklist item to a task; returns its id. */
    @Synchronized
    fun addCheckListItem(mailbox: String, taskId: String, displayName: String, isChecked: Boolean = false): String {
        val box = box(mailbox)
        val item = JSONObject().put("id", StandInServer.newToken("chk-")).put("displayName", displayName).put("isChecked", isChecked)
        box.checkList.getOrPut(taskId) { mutableListOf() } += item
        touch(box, taskId)
        return item.getString("id")
    }

    /** Another client changes a task (Outlook task JSON). */
    @Synchronized
    fun updateTask(mailbox: String, taskId: String, patch: JSONObject) {
        val box = box(mailbox)
        box.tasks.getValue(taskId).merge(patch)
        touch(box, taskId)
    }

    /** Another client changes a checklist item of a task. */
    @Synchronized
    fun updateCheckListItem(mailbox: String, taskId: String, itemId: String, patch: JSONObject) {
        val box = box(mailbox)
        box.checkList.getValue(taskId).single { it.getString("id") == itemId }.merge(patch)
        touch(box, taskId)
    }

    /** Another client deletes a task. */
    @Synchronized
    fun deleteTask(mailbox: String, taskId: String) = deleteTask(box(mailbox), taskId)

    /** Another client adds an attachment (Graph reference or task file attachment JSON) to a task; returns its id. */
    @Synchronized
    fun addAttachment(mailbox: String, taskId: String, attachment: JSONObject): String {
        val box = box(mailbox)
        val added = JSONObject().put("id", StandInServer.newToken("att-")).merge(attachment)
        box.attachments.getOrPut(taskId) { mutableListOf() } += added
        touch(box, taskId)
        return added.getString("id")
    }

    /** Another client adds a master category (a preset colour name); returns its id. */
    @Synchronized
    fun addCategory(mailbox: String, name: String, color: String): String =
        createCategory(box(mailbox), JSONObject().put("displayName", name).put("color", color)).getString("id")

    @Synchronized
    fun folders(mailbox: String): List<JSONObject> = box(mailbox).folders.values.map { JSONObject(it.toString()) }

    /** The folder's tasks as Outlook sends them. */
    @Synchronized
    fun tasks(mailbox: String, folderId: String): List<JSONObject> = box(mailbox).let { box ->
        box.tasks.values.filter { it.getString("folderId") == folderId }.map { outlook(box, it) }
    }

    @Synchronized
    fun checkListItems(mailbox: String, taskId: String): List<JSONObject> = box(mailbox).checkList[taskId].orEmpty().toList()

    @Synchronized
    fun categories(mailbox: String): List<JSONObject> = box(mailbox).categories.values.toList()

    private fun box(address: String) = boxes.getOrPut(address.lowercase()) {
        Box(address).also { createFolder(it, JSONObject().put("name", "Tasks").put("isDefaultFolder", true)) }
    }

    /**
     * Answers a request under users/{principal}/ ([path] after it, starting at "outlook" or "todo"):
     * the JSON to send, Unit for 204, or null for 404.
     */
    @Synchronized
    internal fun handle(address: String, method: String, path: List<String>, q: Map<String, String>, body: JSONObject?): Any? {
        val box = box(address)
        val base = "${baseUrl()}/beta/users/${box.address}/"
        return when {
            path == listOf("outlook", "taskFolders") -> when (method) {
                "GET" -> skipPage(box.folders.values.toList(), q, base + "outlook/taskFolders")
                "POST" -> createFolder(box, body!!)
                else -> null
            }
            path.size == 3 && path[1] == "taskFolders" -> box.folders[path[2]]?.let { folder ->
                when (method) {
                    "PATCH" -> folder.merge(body!!).put("changeKey", StandInServer.newToken("ck-"))
                    "DELETE" -> deleteFolder(box, path[2])
                    else -> null
                }
            }
            path.size == 4 && path[1] == "taskFolders" && path[3] == "tasks" -> box.folders[path[2]]?.let {
                when (method) {
                    "GET" -> skipPage(box.tasks.values.filter { it.getString("folderId") == path[2] }.map { outlook(box, it) },
                        q, base + "outlook/taskFolders/${path[2]}/tasks")
                    "POST" -> outlook(box, createTask(box, path[2], body!!))
                    else -> null
                }
            }
            path.size == 3 && path[1] == "tasks" -> box.tasks[path[2]]?.let { task ->
                when (method) {
                    "GET" -> outlook(box, task)
                    "PATCH" -> outlook(box, task.merge(body!!).also { touch(box, path[2]) })
                    "DELETE" -> deleteTask(box, path[2])
                    else -> null
                }
            }
            path.size >= 4 && path[1] == "tasks" && path[3] == "attachments" -> box.tasks[path[2]]?.let {
                val list = box.attachments.getOrPut(path[2]) { mutableListOf() }
                when {
                    method == "GET" -> JSONObject().put("value", JSONArray(list.filter { it.optString("@odata.type").endsWith("referenceAttachment") }))
                    method == "POST" -> JSONObject().put("id", StandInServer.newToken("att-")).merge(body!!).also { list += it; touch(box, path[2]) }
                    method == "DELETE" && path.size == 5 -> if (list.removeAll { it.getString("id") == path[4] }) touch(box, path[2]) else null
                    else -> null
                }
            }
            path == listOf("outlook", "masterCategories") -> when (method) {
                "GET" -> JSONObject().put("value", JSONArray(box.categories.values))
                "POST" -> createCategory(box, body!!)
                else -> null
            }
            path.size == 3 && path[1] == "masterCategories" -> box.categories[path[2]]?.let { category ->
                when (method) {
                    // the name of a category is fixed once created
                    "PATCH" -> category.merge(body!!.apply { remove("displayName") })
                    "DELETE" -> { box.categories.remove(path[2]); Unit }
                    else -> null
                }
            }
            path.size >= 4 && path[0] == "todo" && path[1] == "lists" && path[3] == "tasks" && method == "GET" ->
                box.folders[path[2]]?.let { toDo(box, path[2], path.drop(4), q) }
            else -> null
        }
    }

    private fun toDo(box: Box, listId: String, path: List<String>, q: Map<String, String>): Any? {
        val base = "${baseUrl()}/v1.0/users/${box.address}/todo/lists/$listId/tasks"
        val inList = box.tasks.values.filter { it.getString("folderId") == listId }
        return when {
            path.isEmpty() -> {
                // the current month's query: dueDateTime/dateTime ge '<start>' and ... le '<end>'
                val bounds = Regex("'([^']*)'").findAll(q["\$filter"].orEmpty()).map { it.groupValues[1] }.toList()
                val due = inList.filter { task ->
                    val at = task.optJSONObject("dueDateTime")?.optString("dateTime") ?: return@filter false
                    bounds.size == 2 && at >= bounds[0] && at <= bounds[1]
                }
                tokenPage(due.map { toDoTask(box, it) }, q["\$skiptoken"], base, null)
            }
            path == listOf("delta") -> {
                val since = q["\$deltatoken"]?.toIntOrNull() ?: q["\$skiptoken"]?.substringAfter('.')?.toIntOrNull() ?: 0
                val changed = inList.filter { it.getInt("seq") > since }.map { toDoTask(box, it) }
                val removed = if (since == 0) emptyList() else box.removed.filter { it.first == listId && it.third > since }
                    .map { JSONObject().put("id", it.second).put("@removed", JSONObject().put("reason", "deleted")) }
                tokenPage(changed + removed, (q["\$skiptoken"]?.substringBefore('.') ?: "0") + "." + since,
                    "$base/delta", "$base/delta?\$deltatoken=$sequence")
            }
            path.size == 2 && path[1] == "checklistItems" ->
                box.tasks[path[0]]?.let { JSONObject().put("value", JSONArray(box.checkList[path[0]].orEmpty())) }
            path.size == 2 && path[1] == "attachments" -> box.tasks[path[0]]?.let {
                JSONObject().put("value", JSONArray(box.attachments[path[0]].orEmpty().filter { it.optString("@odata.type").endsWith("taskFileAttachment") }))
            }
            else -> null
        }
    }

    private fun createFolder(box: Box, insert: JSONObject): JSONObject {
        val folder = JSONObject().put("id", StandInServer.newToken("fld-")).put("isDefaultFolder", false).merge(insert).put("changeKey", StandInServer.newToken("ck-"))
        box.folders[folder.getString("id")] = folder
        return folder
    }

    private fun deleteFolder(box: Box, id: String) {
        box.folders.remove(id)
        box.tasks.values.filter { it.getString("folderId") == id }.forEach { deleteTask(box, it.getString("id")) }
    }

    private fun createTask(box: Box, folderId: String, insert: JSONObject): JSONObject {
        val task = JSONObject().put("id", StandInServer.newToken("task-")).put("status", "notStarted").put("importance", "normal")
            .put("sensitivity", "normal").put("body", JSONObject().put("contentType", "text").put("content", ""))
            .put("categories", JSONArray()).put("owner", box.address).merge(insert).put("folderId", folderId)
        if (!task.has("isReminderOn")) task.put("isReminderOn", task.opt("reminderDateTime") is JSONObject)
        box.tasks[task.getString("id")] = task
        touch(box, task.getString("id"))
        return task
    }

    private fun deleteTask(box: Box, id: String) {
        val task = box.tasks.remove(id) ?: return
        box.checkList.remove(id)
        box.attachments.remove(id)
        box.removed += Triple(task.getString("folderId"), id, ++sequence)
    }

    private fun createCategory(box: Box, insert: JSONObject): JSONObject {
        val category = JSONObject().put("id", StandInServer.newToken("cat-")).put("color", "none").merge(insert)
        box.categories[category.getString("id")] = category
        return category
    }

    private fun touch(box: Box, taskId: String) {
        box.tasks[taskId]?.put("changeKey", StandInServer.newToken("ck-"))?.put("seq", ++sequence)
    }

    /** The task as Outlook sends it; its attachments are the reference ones Outlook lists. */
    private fun outlook(box: Box, task: JSONObject) = JSONObject(task.toString()).apply {
        remove("folderId")
        remove("seq")
        put("hasAttachments", box.attachments[getString("id")].orEmpty().any { it.optString("@odata.type").endsWith("referenceAttachment") })
    }

    /** The task as To Do sends it: title, etag, and of the recurrence's range only its type. */
    private fun toDoTask(box: Box, task: JSONObject) = JSONObject().put("id", task.getString("id"))
        .put("@odata.etag", "W/\"" + task.getString("changeKey") + "\"").put("title", task.optString("subject"))
        .put("hasAttachments", box.attachments[task.getString("id")].orEmpty().any { it.optString("@odata.type").endsWith("taskFileAttachment") })
        .apply {
            for (key in listOf("status", "importance", "body", "dueDateTime", "startDateTime", "completedDateTime",
                    "reminderDateTime", "isReminderOn", "categories")) {
                task.opt(key)?.let { put(key, it) }
            }
            task.optJSONObject("recurrence")?.let { r ->
                put("recurrence", JSONObject().put("pattern", r.get("pattern"))
                    .put("range", JSONObject().put("type", r.getJSONObject("range").getString("type"))))
            }
        }

    /** Outlook's pages: PAGE items from $skip, a next link with the following $skip. */
    private fun skipPage(items: List<JSONObject>, q: Map<String, String>, link: String): JSONObject {
        val skip = q["\$skip"]?.toIntOrNull() ?: 0
        return JSONObject().put("value", JSONArray(items.drop(skip).take(PAGE))).apply {
            if (items.size > skip + PAGE) put("@odata.nextLink", "$link?\$skip=${skip + PAGE}")
        }
    }

    /** To Do's pages: a skip token "<offset>.<since>" for the next page, the last page the delta link. */
    private fun tokenPage(items: List<JSONObject>, token: String?, link: String, deltaLink: String?): JSONObject {
        val offset = token?.substringBefore('.')?.toIntOrNull() ?: 0
        val since = token?.substringAfter('.', "0") ?: "0"
        return JSONObject().put("value", JSONArray(items.drop(offset).take(PAGE))).apply {
            if (items.size > offset + PAGE) put("@odata.nextLink", "$link?\$skiptoken=${offset + PAGE}.$since")
            else if (deltaLink != null) put("@odata.deltaLink", deltaLink)
        }
    }

    private companion object {
        const val PAGE = 20
    }
}
