package com.dorderex.noos.microsoft.logic

import com.dorderex.noos.ops.MultiOpSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

import dagger.Lazy

/**
 * Calendars up, then (unless upload only) down, then each calendar's events (up and down, see
 * [EventSync]); last the same for the shared mailboxes, unless this run is already one of them.
 */
class MicrosoftCalendarSync(
    private val calendarsUp: Lazy<SyncOperation>,
    private val calendarsDown: Lazy<SyncOperation>,
    private val events: Lazy<SyncOperation>,
    private val sharedSync: Lazy<SyncOperation>
) : MultiOpSyncOperation() {

    override fun getSyncOperations(data: SyncData): List<Lazy<SyncOperation>> {
        val ops = mutableListOf(calendarsUp)
        if (!data.uploadOnly) ops.add(calendarsDown)
        ops.add(events)
        if (data.extras["extras.microsoft.sharedUser"] as Boolean? != true) ops.add(sharedSync)
        return ops
    }
}

/** Each calendar's events: local changes go up first, then (unless upload only) the server's come down. */
class EventUpDown(
    private val eventsUp: Lazy<SyncOperation>,
    private val eventsDown: Lazy<SyncOperation>
) : MultiOpSyncOperation() {

    override fun getSyncOperations(data: SyncData): List<Lazy<SyncOperation>> =
        if (data.uploadOnly) listOf(eventsUp) else listOf(eventsUp, eventsDown)
}
