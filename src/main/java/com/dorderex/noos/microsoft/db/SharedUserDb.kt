package com.dorderex.noos.microsoft.db

import com.dorderex.noos.ops.SyncData

/** The principal names of the shared mailboxes a user syncs besides the own one. */
interface SharedUserDb {

    fun getPrincipalNames(data: SyncData): List<String>
}
