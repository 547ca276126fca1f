/*
 * Runs one Google Tasks sync: uploads lists, tasks and then positions, and downloads lists and
 * tasks unless the sync is upload-only. A TaskPositionSession is put into the sync extras so every
 * step shares its failure and download flags. An ABORT from any list or task step returns at once.
 * A position failure is only recorded, so downloads still run, and it turns the final result into
 * ABORT.
 */
package com.dorderex.noos.google.logic

import android.os.RemoteException
import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.google.db.TaskPositionDb
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation
import com.dorderex.noos.ops.SyncResult
import dagger.Lazy
import java.io.IOException
import java.net.URISyntaxException

class GoogleTaskListSync(
    private val taskListsDown: Lazy<out SyncOperation>,
    private val tasksDown: Lazy<out SyncOperation>,
    private val taskListsUp: Lazy<out SyncOperation>,
    private val tasksUp: Lazy<out SyncOperation>,
    private val positionsUp: TaskPositionUploader,
    private val positionDb: TaskPositionDb,
    private val taskListDb: TaskListDb
) : SyncOperation {

    @Throws(RemoteException::class, IOException::class, URISyntaxException::class)
    override fun sync(data: SyncData): SyncResult {
        // Created before any upload, carrying whether positions were dirty at the start.
        val session = TaskPositionSession(positionDb.isDirty(data))
        val syncData = data.withExtra("extras.google.tasks.positionSession", session)

        for (operation in listOf(taskListsUp, tasksUp)) {
            val result = operation.get().sync(syncData)
            if (result == SyncResult.ABORT) return SyncResult.ABORT
        }
        // If task uploads failed and positions are still dirty, position upload is skipped and
        // marked failed.
        val positionResult = if (session.uploadFailed && positionDb.isDirty(syncData)) {
            // Task uploads failed, so the dirty positions can't be uploaded in this run
            session.positionUploadFailed = true
            SyncResult.ABORT
        } else {
            positionsUp.sync(syncData)
        }
        // An abort from the position uploader that did not set the flag stops the sync.
        if (positionResult == SyncResult.ABORT && !session.positionUploadFailed) {
            return SyncResult.ABORT
        }

        if (data.uploadOnly) {
            return positionResult
        }
        if (taskListsDown.get().sync(syncData) == SyncResult.ABORT) return SyncResult.ABORT
        if (tasksDown.get().sync(syncData) == SyncResult.ABORT) return SyncResult.ABORT

        // The initial-download marker is cleared only after a clean run in which every syncable
        // list was downloaded.
        if (session.listsDownloaded &&
            !session.positionUploadFailed &&
            !session.positionDownloadFailed &&
            !positionDb.isDirty(syncData) &&
            session.downloadedLists.containsAll(taskListDb.getSyncableTaskLists(syncData))
        ) {
            positionDb.clearInitialDownload(syncData)
        }

        return if (session.positionUploadFailed || session.positionDownloadFailed) {
            SyncResult.ABORT
        } else {
            SyncResult.CONTINUE
        }
    }
}
