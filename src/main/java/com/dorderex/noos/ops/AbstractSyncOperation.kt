package com.dorderex.noos.ops

import timber.log.Timber
import timber.log.Tree

/**
 * An operation whose work is [actualSync]: it continues the run unless it fails with a
 * [SyncException]. One that asks for re-authentication is passed on to the orchestrator.
 */
abstract class AbstractSyncOperation : SyncOperation {
    protected val TREE: Tree = Timber.tagged("noos/sync/${javaClass.simpleName}")

    protected abstract fun actualSync(data: SyncData)

    override fun sync(data: SyncData): SyncResult {
        return try {
            actualSync(data)
            SyncResult.CONTINUE
        } catch (e: IgnoredException) {
            SyncResult.CONTINUE
        } catch (e: SyncException) {
            if (e.reauthenticate) throw e
            TREE.d("sync failed: ${e.message}")
            SyncResult.ABORT
        }
    }
}
