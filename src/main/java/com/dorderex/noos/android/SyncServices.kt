package com.dorderex.noos.android

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dorderex.noos.orchestrator.SyncType

/** The sync framework's way to the calendar provider's SyncAdapter (`com.android.calendar`). */
class CalendarSyncService : Service() {
    private val adapter by lazy { SyncAdapter(applicationContext, true, SyncType.CALENDAR) }

    override fun onBind(intent: Intent?): IBinder = adapter.syncAdapterBinder
}

/** The sync framework's way to the tasks provider's SyncAdapter (`TasksContract.AUTHORITY`). */
class TasksSyncService : Service() {
    private val adapter by lazy { SyncAdapter(applicationContext, true, SyncType.TASKS) }

    override fun onBind(intent: Intent?): IBinder = adapter.syncAdapterBinder
}
