package com.dorderex.noos.android

import android.accounts.Account
import android.content.ContentValues
import android.content.SyncResult
import android.os.Bundle
import com.dorderex.noos.orchestrator.SyncType
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bc2contract.TasksContract.Categories
import com.welmerel.bc2contract.TasksContract.TaskAttachments
import com.welmerel.bc2contract.TasksContract.Tasklists
import com.welmerel.bc2contract.TasksContract.Tasks
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * The Microsoft task sync's start (DeviceLauncher's -Dstart): a Microsoft user signs in; Outlook has
 * put a task folder `Work` with a task `Call` (a category and a link attached) and To Do a list
 * `Errands` with a task `Shop` (a checklist item `Milk`, a file attached); the sync framework calls
 * onPerformSync for the tasks authority. Then the app adds a task `Plan` to `Work` and the framework
 * syncs again. Prints the tasks provider's rows and the server's tasks after each sync.
 */
class TasksSyncStart : Runnable {
    override fun run() {
        val run = TasksSyncRun(SyncRun(RuntimeEnvironment.getApplication()))
        try {
            val account = run.sync.signIn(ANN)
            val server = run.sync.graph.tasks
            server.addCategory(ANN, "Clients", "preset7")
            val work = server.addFolder(ANN, "Work")
            val call = server.addTask(ANN, work, JSONObject("""{"subject":"Call","categories":["Clients"],
                "dueDateTime":{"dateTime":"2026-12-18T00:00:00.0000000","timeZone":"UTC"}}"""))
            server.addAttachment(ANN, call, JSONObject("""{"@odata.type":"#microsoft.graph.referenceAttachment",
                "name":"Notes","sourceUrl":"https://contoso.test/notes","isFolder":false,"providerType":"oneDriveBusiness"}"""))
            val errands = server.addFolder(ANN, "Errands")
            val shop = server.addTask(ANN, errands, JSONObject("""{"subject":"Shop"}"""))
            server.addCheckListItem(ANN, shop, "Milk")
            server.addAttachment(ANN, shop, JSONObject("""{"@odata.type":"#microsoft.graph.taskFileAttachment",
                "name":"list.txt","contentType":"text/plain","contentBytes":"TWlsaw=="}"""))
            run.print("sync 1", run.sync(account), listOf(work, errands))
            run.insertTask("Work", "Plan")
            run.print("sync 2 (after the app added Plan)", run.sync(account), listOf(work, errands))
        } finally {
            run.sync.stop()
        }
    }

    companion object {
        const val ANN = "ann@contoso.test"
    }
}

/** The device's part in a tasks sync: the framework's call for the tasks authority, the provider's rows. */
class TasksSyncRun(val sync: SyncRun) {
    private val app = sync.app

    fun sync(account: Account, extras: Bundle = Bundle()): SyncResult =
        frameworkSync(app, account, SyncType.TASKS, TasksContract.AUTHORITY, extras)

    /** The app (not the sync adapter) adds a task without a due date to the named list. */
    fun insertTask(list: String, title: String) {
        app.contentResolver.insert(Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", sync.rows(Tasklists.CONTENT_URI, "tasklist_id", "tasklist_name = ?", list).single())
            put("task_title", title)
            put("task_allday", 1)
            put("task_timezone", "UTC")
        })
    }

    fun print(title: String, result: SyncResult, folders: List<String>) {
        println("== $title: $result")
        println("lists: " + sync.rows(Tasklists.CONTENT_URI, "tasklist_name || ' (' || ifnull(sync_external_id, 'new') || ')'", "1"))
        println("tasks: " + sync.rows(Tasks.CONTENT_URI, "task_title || ' in ' || tasklist_name || ' (' || ifnull(sync_external_id, 'new') || " +
            "', parent ' || task_parent_id || ', dirty ' || sync_changed_flag || ')'", "1"))
        println("categories: " + sync.rows(Categories.CONTENT_URI, "name || ' (' || ifnull(sync_external_id, 'new') || ')'", "1"))
        println("attachments: " + sync.rows(TaskAttachments.CONTENT_URI, "name || ' (' || sync_external_id || ')'", "1"))
        val server = sync.graph.tasks
        for (folder in server.folders(TasksSyncStart.ANN).filter { it.getString("id") in folders }) {
            println("server tasks of ${folder.getString("name")}: " + server.tasks(TasksSyncStart.ANN, folder.getString("id")).map {
                it.getString("subject") + " (" + it.getString("id") + ")" +
                    server.checkListItems(TasksSyncStart.ANN, it.getString("id")).map { item -> item.getString("displayName") }
            })
        }
    }
}
