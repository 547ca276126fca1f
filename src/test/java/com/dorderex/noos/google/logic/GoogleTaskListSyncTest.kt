/*
 * Builds GoogleTaskListSync from stub operations plus a real TaskPositionUploader and real
 * position and list stores over the tasks content provider. Each stub records its name in ran and
 * acts on the run's TaskPositionSession. The TasksApi given to the uploader throws on any call, so
 * a run passes only if the position step makes no server request. The test then follows the dirty
 * and initial-download flags across several runs of the same account.
 */
package com.dorderex.noos.google.logic

import android.accounts.Account
import android.content.ContentValues
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.tasks.RealAndroidTaskListDb
import com.dorderex.noos.android.google.db.TaskListDbForAndroid
import com.dorderex.noos.android.google.db.TaskPositionDbForAndroid
import com.dorderex.noos.google.api.TasksApi
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation
import com.dorderex.noos.ops.SyncResult
import com.welmerel.bc2contract.TasksContract
import dagger.internal.DoubleCheck
import java.lang.reflect.Proxy
import javax.inject.Provider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GoogleTaskListSync's order of operations and when the account's position flags change. */
@RunWith(RobolectricTestRunner::class)
class GoogleTaskListSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val client = app.contentResolver.acquireContentProviderClient(TasksContract.AUTHORITY)!!
    private val account = Account("bea@gmail.test (Google)", "com.welmerel.bizcal.pro")
    /**
     * The account sits under "extra.android.account"; it is the same account the list insert below
     * is scoped to through forSync.
     */
    private val data = SyncData("bea", false, false, mapOf("extra.android.account" to account), false, false, null, null, emptyList())
    private val lists = TaskListDbForAndroid(RealAndroidTaskListDb(client))
    private val positions = TaskPositionDbForAndroid(app, client)
    private val ran = ArrayList<String>()
    /**
     * A dynamic proxy for TasksApi whose every method throws an AssertionError naming the method.
     */
    private val noServer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TasksApi::class.java)) { _, m, _ ->
        throw AssertionError("no server call expected: ${m.name}")
    } as TasksApi

    @After
    fun close() = client.close()

    /** An operation that records its name and does [work] with the run's session. */
    private fun op(name: String, work: (TaskPositionSession) -> Unit = {}) = DoubleCheck.lazy(Provider<SyncOperation> {
        object : SyncOperation {
            override fun sync(data: SyncData): SyncResult {
                ran += name
                work(data.positionSession)
                return SyncResult.CONTINUE
            }
        }
    })

    private fun sync(data: SyncData, tasksUp: (TaskPositionSession) -> Unit = {}, tasksDown: (TaskPositionSession) -> Unit) =
        GoogleTaskListSync(op("lists down") { it.listsDownloaded = true }, op("tasks down", tasksDown), op("lists up"),
            op("tasks up", tasksUp), TaskPositionUploader(lists, positions, noServer), positions, lists).sync(data)

    @Test
    fun aFailedTaskUploadKeepsDirtyPositionsAndTheInitialDownloadUntilARunGoesThrough() {
        // A single list with external id L1 is stored for the account, so downloading L1 alone
        // counts as downloading every list.
        client.insert(TasksContract.Tasklists.CONTENT_URI.forSync(account), ContentValues().apply {
            put("tasklist_name", "Work"); put("sync_external_id", "L1")
        })
        positions.markInitialDownload(data)
        positions.markDirty(data)

        // Positions are not uploaded after a failed task upload; lists and tasks still come down.
        assertEquals(SyncResult.ABORT, sync(data, tasksUp = { it.uploadFailed = true }) { it.downloadedLists += "L1" })
        assertEquals(listOf("lists up", "tasks up", "lists down", "tasks down"), ran)
        // Both flags are still set after the failed run.
        assertEquals(true to true, positions.isDirty(data) to positions.isInitialDownload(data))

        // Upload only: no downloads.
        ran.clear()
        // Clears the dirty flag by hand, so the runs below start with only the initial-download
        // flag set.
        positions.clearDirty(data)
        assertEquals(SyncResult.CONTINUE, sync(data.copy(uploadOnly = true)) { })
        assertEquals(listOf("lists up", "tasks up"), ran)

        // A clean run that did not download every list keeps the flag; one that did clears it.
        assertEquals(SyncResult.CONTINUE, sync(data) { })
        assertEquals(true, positions.isInitialDownload(data))
        assertEquals(SyncResult.CONTINUE, sync(data) { it.downloadedLists += "L1" })
        assertEquals(false, positions.isInitialDownload(data))
    }
}
