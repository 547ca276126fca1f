/*
 * Pulls the calendar list page by page from the remote calendars API and reconciles each entry
 * with the local CalendarDb. actualSync runs the paging loop, and downloadCalendarPage fetches one
 * page and passes each calendar to handleCalendar, which chooses insert, update or nothing by
 * comparing change keys. After the last page, local calendars whose ids were not seen are removed.
 * An unsuccessful or empty response ends the sync through handleError.
 */
package com.dorderex.noos.microsoft.logic

import android.os.RemoteException
import android.util.Log
import com.dorderex.noos.microsoft.api.CalendarsApi
import com.dorderex.noos.microsoft.api.CalendarsResponse
import com.dorderex.noos.microsoft.db.CalendarDb
import com.dorderex.noos.microsoft.model.Calendar
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import okhttp3.HttpUrl
import retrofit2.Response

/**
 * Downloads all calendar data from microsoft and figures out how to integrate it locally
 */
internal class CalendarDownloader(
    private val calendarDb: CalendarDb,
    private val calendarsApi: CalendarsApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class)
    override fun actualSync(data: SyncData) {
        if (data.fullSync) {
            if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "full calendar download")
        } else {
            if (TREE.isLoggable(Log.INFO, null)) TREE.rawLog(Log.INFO, null, null, "regular calendar download")
        }

        // Gathers the remote ids from all pages so that the final cleanup knows which local
        // calendars still exist remotely.
        val seenIds = mutableListOf<String>()
        var skip: String? = null
        do {
            val page = downloadCalendarPage(data, skip, data.fullSync)
            // The next page is addressed by the $skip query parameter of the response's nextLink.
            // A missing link or parameter leaves skip null and ends the loop, so the first request
            // always goes out with skip null.
            skip = page.nextLink?.let { HttpUrl.parse(it) }
                ?.queryParameter("\$skip")
            for (calendar in page.value) {
                seenIds.add(calendar.id)
            }
        } while (skip != null)

        // If no calendars came back at all, the cleanup is skipped and the local calendars are
        // kept rather than all deleted.
        if (seenIds.isNotEmpty()) {
            calendarDb.deleteEverythingExcept(data, seenIds)
        }
    }

    @Throws(RemoteException::class)
    private fun downloadCalendarPage(
        data: SyncData,
        skip: String?,
        ignoreChangeKeys: Boolean
    ): CalendarsResponse {
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(
                Log.INFO, null, null,
                "calendar-download: skip<$skip>, ignoreChangeKeys<$ignoreChangeKeys>"
            )
        }

        // The mailbox is addressed by the principal name from the sync extras when it is present,
        // otherwise by the user id.
        val response = calendarsApi.list(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId, skip
        ).execute()

        val responseData = response.body()
        // handleError returns Nothing, so past this check responseData is known to be non-null.
        if (!response.isSuccessful || responseData == null) {
            handleError(response)
        }

        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "received ${responseData.value.size} calendars")
        }
        for (calendar in responseData.value) {
            handleCalendar(data, calendar, ignoreChangeKeys)
        }
        return responseData
    }

    @Throws(RemoteException::class)
    private fun handleCalendar(data: SyncData, calendar: Calendar, ignoreChangeKeys: Boolean) {
        val localChangeKey = calendarDb.getCalendarChangeKey(data, calendar.id)
        // Example: a null local key means the calendar is unknown locally, so it is inserted. On a
        // full sync an existing calendar is always updated. Otherwise local key "a" against remote
        // "b" updates, and "a" against "a" does nothing.
        when {
            localChangeKey == null -> {
                if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "insert $calendar")
                calendarDb.insert(data, calendar)
            }
            ignoreChangeKeys || localChangeKey != calendar.changeKey -> {
                if (TREE.isLoggable(Log.DEBUG, null)) {
                    TREE.rawLog(
                        Log.DEBUG, null, null,
                        "update $calendar; local changeKey $localChangeKey (ignored? $ignoreChangeKeys)"
                    )
                }
                calendarDb.update(data, calendar)
            }
            else -> {
                if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "nothing $calendar")
            }
        }
    }

    /**
     * A 401 throws a SyncException with true as its first argument, and any other code throws one
     * with false. The error body goes into the message.
     */
    private fun handleError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            val message = "unauthorized: ${response.errorBody()?.string()}"
            throw SyncException(true, message)
        } else {
            val message = "code: $code body: ${response.errorBody()?.string()}"
            throw SyncException(false, message)
        }
    }
}
