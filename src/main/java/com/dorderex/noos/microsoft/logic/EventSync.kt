package com.dorderex.noos.microsoft.logic

import com.dorderex.noos.microsoft.db.CalendarDb
import com.dorderex.noos.ops.MultiDataSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation

/**
 * Runs the wrapped operation once for each syncable calendar, with that calendar's id set as
 * the calendarId extra the event operations read.
 */
class EventSync(
    private val calendarDb: CalendarDb,
    op: SyncOperation
) : MultiDataSyncOperation(op) {

    override fun getSyncDatas(data: SyncData): List<SyncData> = calendarDb
        .getSyncableCalendars(data)
        .map { data.withExtra("extras.microsoft.events.calendarId", it) }
}
