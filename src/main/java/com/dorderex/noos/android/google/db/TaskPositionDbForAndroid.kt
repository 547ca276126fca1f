/*
 * Carries task ordering between the server's parent/position model and the tasks provider for one
 * account. The per-account dirty and initial-download flags live in GoogleTaskPositionSyncState,
 * keyed by account name. rows reads a list's undeleted tasks. getPositions turns those rows into
 * server ids for upload, and setPositions writes a server ordering back as local parent ids and
 * fresh 0-based indices.
 */
package com.dorderex.noos.android.google.db

import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.Context
import android.os.RemoteException
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapRows
import com.dorderex.noos.google.api.TaskPosition
import com.dorderex.noos.google.db.LocalTaskPosition
import com.dorderex.noos.google.db.TaskPositionDb
import com.dorderex.noos.ops.SyncData
import com.welmerel.bc2contract.TasksContract.Tasks
import com.welmerel.bizcal.data.sync.GoogleTaskPositionSyncState

/**
 * Implements TaskPositionDb: the account's flags are GoogleTaskPositionSyncState's, a task's place
 * is its task_parent_id (the parent's local id, "" at the top) and task_position (its index among
 * its siblings, ties in row order).
 */
class TaskPositionDbForAndroid(
    private val context: Context,
    private val client: ContentProviderClient
) : TaskPositionDb {

    /**
     * Each flag call passes only the account name, so accounts of different types that share a
     * name also share these flags.
     */
    override fun isDirty(data: SyncData) = GoogleTaskPositionSyncState.isAccountDirty(context, data.account().name)

    override fun markDirty(data: SyncData) = GoogleTaskPositionSyncState.markAccountDirty(context, data.account().name)

    override fun clearDirty(data: SyncData) = GoogleTaskPositionSyncState.clearAccountDirty(context, data.account().name)

    override fun isInitialDownload(data: SyncData) =
        GoogleTaskPositionSyncState.isInitialPositionDownloadNeeded(context, data.account().name)

    override fun markInitialDownload(data: SyncData) =
        GoogleTaskPositionSyncState.markInitialPositionDownloadNeeded(context, data.account().name)

    override fun clearInitialDownload(data: SyncData) =
        GoogleTaskPositionSyncState.clearInitialPositionDownloadNeeded(context, data.account().name)

    /** The list's tasks as (local id, sync id, parent's local id, position), in local order. */
    private fun rows(data: SyncData, listId: String) = client.query(
        Tasks.CONTENT_URI.forSync(data.account()), arrayOf("task_id", "sync_external_id", "task_parent_id", "task_position"),
        "tasklist_account_name = ? AND tasklist_account_type = ? AND tasklist_sync_external_id = ? AND sync_deleted_flag = 0",
        arrayOf(data.account().name, data.account().type, listId), "task_position, task_id"
    ).mapRows({ it }) { LocalTaskPosition(it.getString(0), it.getString(1).orEmpty(), listId, it.getString(2).orEmpty(), it.getInt(3)) }

    /**
     * Returns the tasks with their parents translated to sync ids. The stable sortedBy puts
     * top-level tasks before children, each group keeping its task_position order; for example A
     * (top), B (child of A) and C (top) come out as A, C, B.
     */
    @Throws(RemoteException::class)
    override fun getPositions(data: SyncData, listId: String): List<LocalTaskPosition> {
        val rows = rows(data, listId)
        // Maps each local id to its sync id; rows not yet uploaded map to an empty string, which
        // the filter below treats as absent.
        val syncIds = rows.associate { it.localId to it.syncId }
        // Tasks not on the server yet, or under a parent that is not, have no place there.
        return rows.filter { it.syncId.isNotEmpty() && (it.parentId.isEmpty() || !syncIds[it.parentId].isNullOrEmpty()) }
            .map { it.copy(parentId = if (it.parentId.isEmpty()) "" else syncIds.getValue(it.parentId)) }
            .sortedBy { it.parentId.isNotEmpty() }
    }

    @Throws(RemoteException::class)
    override fun setPositions(data: SyncData, listId: String, positions: List<TaskPosition>) {
        // Only uploaded rows are indexed, keyed by sync id, so server ids with no local row are
        // skipped below.
        val localIds = rows(data, listId).filter { it.syncId.isNotEmpty() }.associate { it.syncId to it.localId }
        // Each parent's children are renumbered separately, and a null parent stands for the top
        // level.
        for ((parent, siblings) in positions.groupBy { it.parent }) {
            // Siblings are ranked by the server's position and rewritten as 0, 1, 2 and so on,
            // whatever the gaps between their server positions.
            siblings.sortedBy { it.position }.forEachIndexed { index, position ->
                val localId = localIds[position.id] ?: return@forEachIndexed
                // Each task is written with its own provider update, so if one call throws, the
                // tasks before it keep their new places.
                client.update(Tasks.CONTENT_URI.forSync(data.account(), localId), ContentValues().apply {
                    // A null parent, or a parent with no local row, becomes "", which means the
                    // top level.
                    put("task_parent_id", parent?.let { localIds[it] }.orEmpty())
                    put("task_position", index)
                }, null, null)
            }
        }
    }
}
