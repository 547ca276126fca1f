package com.dorderex.noos.ops

/** Runs [op] once for each data that [getSyncDatas] gives; an ABORT stops the rest. */
abstract class MultiDataSyncOperation(private val op: SyncOperation) : SyncOperation {
    abstract fun getSyncDatas(data: SyncData): List<SyncData>

    override fun sync(data: SyncData): SyncResult {
        for (d in getSyncDatas(data)) {
            if (op.sync(d) == SyncResult.ABORT) return SyncResult.ABORT
        }
        return SyncResult.CONTINUE
    }
}
