package com.dorderex.noos.orchestrator

import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import com.dorderex.noos.ops.SyncOperation
import com.dorderex.noos.ops.SyncResult
import timber.log.Timber

/**
 * Picks the operation for the user's type and the sync type, runs it and says whether the run
 * went through. [operation] gives null where nothing syncs for that pair; [reauthenticate] marks
 * the user for a new sign-in after the server refused the user's token.
 */
class SyncOrchestrator(
    private val operation: (UserType, SyncType) -> SyncOperation?,
    private val reauthenticate: (User) -> Unit
) {

    fun sync(user: User, syncType: SyncType, data: SyncData): Boolean {
        val op = operation(user.type, syncType) ?: return true
        return try {
            op.sync(data) != SyncResult.ABORT
        } catch (e: SyncException) {
            Timber.tagged("noos/sync/orchestrator").d("re-authentication needed: ${e.message}")
            if (e.reauthenticate) reauthenticate(user)
            false
        }
    }
}
