package com.dorderex.noos.android

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.ContentValues
import android.content.SyncResult
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.android.SignInFlows
import com.dorderex.noos.orchestrator.SyncType
import com.welmerel.bc2contract.TasksContract
import org.robolectric.RuntimeEnvironment
import standin.google.GoogleTasksStandIn

/**
 * The Google tasks sync's start (DeviceLauncher's -Dstart): a Google user signs in, another client
 * has put a list `Work` with tasks on Google Tasks, the sync framework calls onPerformSync for the
 * tasks authority; then the app adds a task at the end of the list and the framework syncs again.
 * Prints the tasks provider's lists and tasks, the server's and the SyncResult after each sync.
 */
class GoogleTasksSyncStart : Runnable {
    override fun run() {
        val run = GoogleTasksRun(RuntimeEnvironment.getApplication())
        try {
            val account = run.signIn("bea@gmail.test")
            val work = run.server.addList("Work")
            run.server.addTask(work, "Call")
            val plan = run.server.addTask(work, "Plan")
            run.server.addTask(work, "Agenda", parent = plan)
            run.print("before", null, work)
            run.print("sync 1", run.sync(account), work)
            run.insertTask("Work", "Shop", position = 2)
            run.print("sync 2 (after the app added Shop)", run.sync(account), work)
        } finally {
            run.stop()
        }
    }
}

/** The device's part in a Google tasks sync: sign-in and Tasks stand-ins, the framework's call, the provider's rows. */
class GoogleTasksRun(val app: Application) {
    private val flows = SignInFlows(app)
    val server = GoogleTasksStandIn { flows.standIns.google.hasToken(it) }

    init {
        app.applicationInfo.metaData.putString("noos_google_url", server.url)
    }

    fun stop() {
        server.stop()
        flows.standIns.stop()
    }

    /** Adds the Google user with the tasks service through the AuthComponent's user manager. */
    fun signIn(email: String): Account {
        flows.standIns.google.addAccount(app, email)
        flows.google(email, setOf(UserService.GOOGLE_TASKS))
        return AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro").single()
    }

    fun sync(account: Account): SyncResult = frameworkSync(app, account, SyncType.TASKS, TasksContract.AUTHORITY)

    /** The app (not the sync adapter) adds a top-level task to the named list at the position. */
    fun insertTask(list: String, title: String, position: Int) {
        app.contentResolver.insert(TasksContract.Tasks.CONTENT_URI, ContentValues().apply {
            put("tasklist_id", rows(TasksContract.Tasklists.CONTENT_URI, "tasklist_id", "tasklist_name = ?", list).single())
            put("task_title", title); put("task_position", position)
        })
    }

    fun rows(uri: android.net.Uri, column: String, selection: String, vararg args: String, order: String? = null): List<String> =
        app.contentResolver.query(uri, arrayOf(column), selection, arrayOf(*args), order)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }

    /** The provider's tasks as "title (sync id, under parent, position p, dirty d)", in list order. */
    fun tasks(): List<String> = rows(TasksContract.Tasks.CONTENT_URI,
        "task_title || ' (' || ifnull(sync_external_id, 'new') || ifnull(', under ' || (SELECT p.task_title FROM tasks p " +
            "WHERE CAST(p.task_id AS TEXT) = tasks_view.task_parent_id), '') || ', position ' || task_position || " +
            "', dirty ' || sync_changed_flag || ')'", "1", order = "task_parent_id != '', task_position, task_id")

    fun print(title: String, result: SyncResult?, listId: String) {
        println("== $title" + (result?.let { ": $it" } ?: ""))
        println("lists: " + rows(TasksContract.Tasklists.CONTENT_URI, "tasklist_name || ' (' || ifnull(sync_external_id, 'new') || ')'", "1"))
        println("tasks: " + tasks())
        println("server lists: " + server.lists().map { it.getString("title") + " (" + it.getString("id") + ")" })
        println("server tasks of Work: " + server.tasks(listId).map {
            it.getString("title") + " (" + it.getString("id") + it.optString("parent", null)?.let { p -> ", under $p" }.orEmpty() +
                ", position " + it.getString("position").trimStart('0').ifEmpty { "0" } + ")"
        })
    }
}
