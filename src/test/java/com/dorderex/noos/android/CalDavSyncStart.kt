package com.dorderex.noos.android

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.SyncResult
import android.provider.CalendarContract
import android.provider.SyncStateContract
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.account.MetadataProvider
import com.dorderex.noos.orchestrator.SyncType
import com.welmerel.bc2contract.TasksContract
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import standin.caldav.CalDavStandIn
import java.util.UUID

/**
 * The CalDAV task list sync's start (DeviceLauncher's -Dstart): a CalDAV user is stored, a server
 * keeps task lists in the user's calendar home, the sync framework calls onPerformSync for the
 * tasks authority; then a list is removed and another changed on the server and the framework
 * syncs again. Prints the tasks provider's lists, the stored sync state and the server's
 * collections before and after each sync.
 */
class CalDavSyncStart : Runnable {
    override fun run() {
        val run = CalDavRun(RuntimeEnvironment.getApplication())
        try {
            val account = run.addUser("dora@mail.test", "s3cret", "posteo")
            run.server.addCollection("dora@mail.test", "tasks", "Tasks", color = "#FF5722FF")
            run.server.addCollection("dora@mail.test", "errands", "Errands")
            run.server.addCollection("dora@mail.test", "garden", "Garden")
            run.server.addCollection("dora@mail.test", "personal", "Personal calendar", listOf("VEVENT"))
            run.server.addTask("dora@mail.test", "errands", "t1", "Buy stamps")
            run.print("before sync 1", account, null)
            run.print("sync 1", account, run.sync(account))
            run.server.removeCollection("dora@mail.test", "garden")
            run.server.addTask("dora@mail.test", "errands", "t2", "Post parcel")
            run.print("sync 2 (after Garden was removed and a task added to Errands on the server)", account, run.sync(account))
        } finally {
            run.server.stop()
        }
    }
}

/** The device's part in a CalDAV run: the server stand-in, the stored user, the framework's call, the provider's lists. */
class CalDavRun(val app: Application) {
    val server = CalDavStandIn()

    /**
     * Stores the CalDAV user through the app's account manager code (nothing in the code adds one:
     * `addBasicAuthUser` is a stub): email, password as its credentials, calendar_url and provider.
     */
    fun addUser(email: String, password: String, provider: String?): Account {
        val home = server.addAccount(email, password)
        val accounts = AndroidAccountManager(MetadataProvider(app), AccountManager.get(app))
        val id = accounts.addAccount(UUID.randomUUID().toString(), email, UserType.CAL_DAV,
            setOf(UserService.CALDAV_CALENDAR, UserService.CALDAV_TASKS), credentials = password)
        accounts.saveBasicAuthExtras(id, JSONObject().put("calendar_url", home).put("provider", provider).toString())
        return accounts.userAccount(id)!!
    }

    fun sync(account: Account): SyncResult = frameworkSync(app, account, SyncType.TASKS, TasksContract.AUTHORITY)

    /** The provider's lists as "name (sync id, cTag, primary, #colour)". */
    fun lists(): List<String> = app.contentResolver.query(TasksContract.Tasklists.CONTENT_URI,
        arrayOf("tasklist_name", "sync_external_id", "tasklist_etag", "tasklist_is_primary", "tasklist_color"), null, null, null)!!
        .use { c ->
            List(c.count) {
                c.moveToPosition(it)
                "${c.getString(0)} (${c.getString(1)}, cTag ${c.getString(2)}, primary ${c.getInt(3)}, #" +
                    "%06X)".format(c.getInt(4) and 0xFFFFFF)
            }
        }

    fun print(title: String, account: Account, result: SyncResult?) {
        println("== $title" + (result?.let { ": $it" } ?: ""))
        println("task lists: " + lists())
        val calendar = app.contentResolver.acquireContentProviderClient("com.android.calendar")!!
        println("sync state: " + SyncStateContract.Helpers.get(calendar, CalendarContract.SyncState.CONTENT_URI, account)?.toString(Charsets.UTF_8))
        calendar.close()
        println("server collections: " + server.collections("dora@mail.test"))
    }
}
