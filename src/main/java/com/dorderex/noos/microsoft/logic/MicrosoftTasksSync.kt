/*
 * Orders the sub-operations of one Microsoft tasks sync. Uploads for categories, folders and tasks
 * always come first. The matching downloads follow unless the sync is upload-only, and the shared
 * sync comes last. The operations are handed back as Dagger Lazy wrappers, so none are created
 * here.
 */
package com.dorderex.noos.microsoft.logic

import com.dorderex.noos.ops.MultiOpSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

import dagger.Lazy

class MicrosoftTasksSync(
    private val categoriesUp: Lazy<SyncOperation>,
    private val foldersUp: Lazy<SyncOperation>,
    private val tasksUp: Lazy<SyncOperation>,
    private val categoriesDown: Lazy<SyncOperation>,
    private val foldersDown: Lazy<SyncOperation>,
    private val tasksDown: Lazy<SyncOperation>,
    private val sharedSync: Lazy<SyncOperation>
) : MultiOpSyncOperation() {

    override fun getSyncOperations(data: SyncData): List<Lazy<SyncOperation>> {
        // At most seven entries are added, so the capacity of 8 avoids resizing. A non-Boolean
        // value under the sharedUser extra would throw ClassCastException.
        val ops = ArrayList<Lazy<SyncOperation>>(8).apply {
            add(categoriesUp)
            add(foldersUp)
            add(tasksUp)

            if (!data.uploadOnly) {
                add(categoriesDown)
                add(foldersDown)
                add(tasksDown)
            }

            // shared sync runs unless the extra is explicitly true
            (data.extras["extras.microsoft.sharedUser"] as Boolean?)
                ?.takeIf { it }
                ?: add(sharedSync)
        }
        return ops
    }
}
