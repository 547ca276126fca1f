package com.dorderex.noos.google.db

import android.os.RemoteException
import com.dorderex.noos.google.api.TaskPosition
import com.dorderex.noos.ops.SyncData

/**
 * Where the account's tasks sit in their lists: the local order, and the account's flags for
 * positions to upload (dirty) and for positions to download in full (initial download).
 */
interface TaskPositionDb {
    fun isDirty(data: SyncData): Boolean
    fun markDirty(data: SyncData)
    fun clearDirty(data: SyncData)
    fun isInitialDownload(data: SyncData): Boolean
    fun markInitialDownload(data: SyncData)
    fun clearInitialDownload(data: SyncData)
    /** The list's synced tasks in local order (by parent, then position); a top-level task's parentId is "". */
    @Throws(RemoteException::class)
    fun getPositions(data: SyncData, listId: String): List<LocalTaskPosition>
    /** Stores the server's order of the list: each task's parent and its place among its siblings. */
    @Throws(RemoteException::class)
    fun setPositions(data: SyncData, listId: String, positions: List<TaskPosition>)
}
