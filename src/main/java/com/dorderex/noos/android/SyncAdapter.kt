/*
 * Runs one Android sync pass for either calendar or tasks data. It needs both the calendar and the
 * tasks provider clients: it uses the client the framework passes in for its own authority and
 * acquires the other one itself. performSync looks up the user for the account, builds an
 * orchestrator through SyncComponent, packs the request extras into SyncData and reports whether
 * the orchestrator succeeded. Failures and thrown errors are added to syncResult as IO exceptions,
 * and the client acquired here is always closed at the end.
 */
package com.dorderex.noos.android

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import android.util.Log
import com.welmerel.bc2contract.TasksContract
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.AuthComponent
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.orchestrator.SyncType
import kotlin.Lazy
import okhttp3.OkHttpClient
import org.json.JSONObject
import timber.log.Timber
import timber.log.Tree

class SyncAdapter(context: Context, autoInitialize: Boolean, private val syncType: SyncType) :
        AbstractThreadedSyncAdapter(context, autoInitialize) {

    override fun onPerformSync(
        account: Account, extras: Bundle, authority: String,
        client: ContentProviderClient, syncResult: SyncResult
    ) {
        var calendarClient: ContentProviderClient? = null
        var tasksClient: ContentProviderClient? = null
        // the client acquired here (not the one passed in) has to be closed afterwards
        var acquiredClient: ContentProviderClient? = null

        try {
            when (syncType) {
                // The framework's client is the calendar one here, so only the tasks client is
                // acquired, and only it is closed in finally.
                SyncType.CALENDAR -> {
                    calendarClient = client
                    tasksClient = createTasksClient(context)
                    acquiredClient = tasksClient
                }

                SyncType.TASKS -> {
                    calendarClient = createCalendarClient(context)
                    acquiredClient = calendarClient
                    tasksClient = client
                }
            }

            val success = performSync(
                context, account, extras, calendarClient, tasksClient, syncType
            )

            // A false result from performSync is recorded as an IO exception in the sync stats.
            if (!success) {
                syncResult.stats.numIoExceptions++
            }
        } catch (e: InterruptedException) {
            if (TREE.isLoggable(Log.ERROR, null)) {
                TREE.rawLog(Log.ERROR, null, null, "sync interrupted")
            }
        } catch (t: Throwable) {
            if (TREE.isLoggable(Log.ERROR, null)) {
                TREE.rawLog(Log.ERROR, null, t, "fatal sync error")
            }
            syncResult.stats.numIoExceptions++
        } finally {
            // Only the client acquired here is closed; the one passed in stays open for the
            // framework.
            acquiredClient?.close()
        }
    }

    companion object {
        val SYNC_EXTRAS_FULL_SYNC = "full_sync"
        val DATA_EXTRA_LIST_SYNC = "extra.list.sync"
        val DATA_EXTRA_CURRENT_MONTH = "extra.current.month"
        val DATA_EXTRA_CURRENT_MONTH_START = "extra.current.month.start"
        val DATA_EXTRA_CURRENT_MONTH_END = "extra.current.month.end"

        internal val DATA_EXTRA_ACCOUNT = "extra.android.account"
        private val TREE: Tree = Timber.tagged("noos/sync/android")

        @Synchronized
        private fun performSync(
            context: Context,
            account: Account,
            extras: Bundle,
            calendarClient: ContentProviderClient?,
            tasksClient: ContentProviderClient?,
            syncType: SyncType
        ): Boolean {
            val app = context.applicationContext
            val clients = calendarClient to tasksClient
            val authComponent = AuthComponent.from(app)
            val userManager = authComponent?.userManager()
            val user = userManager?.userByAccount(account)

            // With no auth component or no user for the account, nothing is synced and the pass
            // counts as a success.
            return if (user != null) {
                // The OkHttpClient is looked up as a system service keyed by its class name, and
                // the result is cast to a Lazy without a check.
                @Suppress("UNCHECKED_CAST")
                val okHttpClient = app.getSystemService(OkHttpClient::class.java.name)
                        as Lazy<OkHttpClient>

                val orchestrator = SyncComponent.builder()
                        .context(app)
                        .contentProviderClients(clients)
                        .user(user)
                        .okHttpClient(okHttpClient)
                        .build().orchestrator()
                val isListSync = extras.getBoolean(DATA_EXTRA_LIST_SYNC, false)
                val currentMonth = extras.getBoolean(DATA_EXTRA_CURRENT_MONTH, false)
                // The start and end strings are "" when the current-month flag is off, and null if
                // the flag is on but the key is missing.
                val currentMonthStart = if (currentMonth) extras.getString(DATA_EXTRA_CURRENT_MONTH_START) else ""
                val currentMonthEnd = if (currentMonth) extras.getString(DATA_EXTRA_CURRENT_MONTH_END) else ""
                val isFullSync = extras.getBoolean(SYNC_EXTRAS_FULL_SYNC, false)

                val extraData: MutableList<String?> = ArrayList()
                // For CalDAV users, extraData holds email, calendar URL and provider in that
                // order. A missing calendar_url makes getString throw, and the outer Throwable
                // catch counts that as an IO exception. A missing provider is added as null.
                if (user.type == UserType.CAL_DAV) {
                    val basicAuthExtras = user.basicAuthExtras
                    if (basicAuthExtras != null && basicAuthExtras.isNotEmpty()) {
                        val extraJson = JSONObject(basicAuthExtras)
                        extraData.add(user.email)
                        extraData.add(extraJson.getString("calendar_url"))
                        extraData.add(extraJson.optString("provider", null))
                    }
                }

                val data = SyncData(
                    user.id, isFullSync, false,
                    mapOf(DATA_EXTRA_ACCOUNT to account),
                    isListSync,
                    currentMonth,
                    currentMonthStart,
                    currentMonthEnd,
                    extraData
                )

                orchestrator.sync(user, syncType, data)
            } else {
                true
            }
        }

        private fun createCalendarClient(context: Context): ContentProviderClient {
            // !! throws if the provider isn't available; onPerformSync catches that and counts it
            // as a failed sync.
            return context.contentResolver.acquireContentProviderClient("com.android.calendar")!!
        }

        private fun createTasksClient(context: Context): ContentProviderClient {
            return context.contentResolver.acquireContentProviderClient(TasksContract.AUTHORITY)!!
        }
    }
}
