/*
 * Fans one sync out into one SyncData per shared principal name, as listed by sharedUserDb, and
 * returns the list to MultiDataSyncOperation. Each copy extends the extras with that name and a
 * shared-user flag.
 */
package com.dorderex.noos.microsoft.logic

import com.dorderex.noos.microsoft.db.SharedUserDb
import com.dorderex.noos.ops.MultiDataSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

class SharedUserSync<T : SyncOperation>(
    private val sharedUserDb: SharedUserDb,
    syncOperation: T
) : MultiDataSyncOperation(syncOperation) {

    override fun getSyncDatas(data: SyncData): List<SyncData> {
        val isSharedUser = data.extras["extras.microsoft.sharedUser"] as Boolean? ?: false
        // Derived data carries the flag set below, so finding it here means this wrapper is nested
        // inside itself.
        if (isSharedUser) throw IllegalArgumentException("Calling SharedUserSync recursively")

        val userNames = sharedUserDb.getPrincipalNames(data)

        // An empty name list yields an empty list of sync data.
        return userNames.map { userName ->
            data.copy(extras = data.extras + mapOf(
                "extras.microsoft.principalName" to userName,
                "extras.microsoft.sharedUser" to true
            ))
        }
    }
}
