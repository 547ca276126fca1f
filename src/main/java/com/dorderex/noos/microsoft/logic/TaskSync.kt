/*
 * Expands one SyncData into one per syncable task folder, each tagged with that folder id under an
 * extra, for MultiDataSyncOperation to run the wrapped op against.
 */
package com.dorderex.noos.microsoft.logic

import com.dorderex.noos.microsoft.db.TaskFolderDb
import com.dorderex.noos.ops.MultiDataSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

class TaskSync<T : SyncOperation>(
    private val folderDb: TaskFolderDb,
    op: T
) : MultiDataSyncOperation(op) {

    override fun getSyncDatas(data: SyncData): List<SyncData> = folderDb
        .getSyncableTaskFolders(data)
        .map {
            data.withExtra("extras.microsoft.tasks.folderId", it)
        }
}
