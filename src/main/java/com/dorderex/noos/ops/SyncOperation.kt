package com.dorderex.noos.ops

/** One step of a sync run. */
interface SyncOperation {
    fun sync(data: SyncData): SyncResult
}
