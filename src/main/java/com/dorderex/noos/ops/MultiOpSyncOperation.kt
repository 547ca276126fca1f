package com.dorderex.noos.ops

import dagger.Lazy

/** Runs the operations that [getSyncOperations] gives in order; an ABORT stops the rest. */
abstract class MultiOpSyncOperation : SyncOperation {
    abstract fun getSyncOperations(data: SyncData): List<Lazy<SyncOperation>>

    override fun sync(data: SyncData): SyncResult {
        for (op in getSyncOperations(data)) {
            if (op.get().sync(data) == SyncResult.ABORT) return SyncResult.ABORT
        }
        return SyncResult.CONTINUE
    }
}
