/*
 * Downloads the calendar list page by page, mirrors it into the local calendar store, and saves
 * the sync token and etag for the next run. actualSync picks a full download (no token, no etag,
 * item etags ignored) or an incremental one from stored state, then calls downloadCalendarPage
 * until no next page token is returned. Each item goes through handleCalendar, which deletes,
 * inserts or updates one local row. A failed response goes to handleError, which on 410 switches
 * to a full sync and runs actualSync again before throwing IgnoredException.
 */
package com.dorderex.noos.google.logic

import android.os.RemoteException

import com.dorderex.noos.google.api.CalendarListApi
import com.dorderex.noos.google.api.CalendarListResponse
import com.dorderex.noos.google.db.CalendarDb
import com.dorderex.noos.google.db.SyncState
import com.dorderex.noos.google.db.SyncStateDb
import com.dorderex.noos.google.model.Calendar
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.IgnoredException
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException

import java.io.IOException

import retrofit2.Response

class CalendarDownloader(
        private val stateDb: SyncStateDb,
        private val calendarDb: CalendarDb,
        private val calendarListApi: CalendarListApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        // With no saved state, a fresh SyncState is used, so a first run still goes ahead.
        val state = stateDb.load(data) ?: SyncState()

        val ignoreItemEtags: Boolean
        val syncToken: String?
        val etag: String?
        if (data.fullSync) {
            TREE.i("full calendar download")
            // A full download rewrites every existing calendar whatever its etag, and sending no
            // sync token asks the server for the whole list.
            ignoreItemEtags = true
            syncToken = null
            etag = null
        } else {
            TREE.i("regular calendar download")
            ignoreItemEtags = false
            syncToken = state.calendarSyncToken
            etag = state.calendarEtag
        }

        var newSyncToken: String? = null
        var newEtag: String? = null
        var pageToken: String? = null
        // Only the last page's nextSyncToken and etag survive the loop, because each page
        // overwrites them. Pages are fetched until nextPageToken is null.
        do {
            val response = downloadCalendarPage(data, pageToken, syncToken, etag, ignoreItemEtags)
            newSyncToken = response.nextSyncToken
            newEtag = response.etag
            pageToken = response.nextPageToken
        } while (pageToken != null)

        // Reached only after every page succeeded. An exception from any page skips this save, so
        // the stored token keeps its previous value.
        stateDb.save(data, state.copy(
                calendarSyncToken = newSyncToken,
                calendarEtag = newEtag
        ), state)
    }

    @Throws(RemoteException::class)
    private fun downloadCalendarPage(
            data: SyncData,
            pageToken: String?,
            syncToken: String?,
            etag: String?,
            ignoreItemEtags: Boolean
    ): CalendarListResponse {
        TREE.i("calendar-download: " +
                "pageToken<$pageToken>, syncToken<$syncToken>, etag<$etag>, ignoreItemEtags<$ignoreItemEtags>"
        )

        // The stored etag is not sent with the request; it is only compared locally below.
        val request = calendarListApi.list(syncToken, pageToken, true, true)
        val response = request.execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // handleError returns Nothing, so the success branch is the function's only way to
            // return.
            handleError(data, response)
        } else {
            if (body.items.isNotEmpty()) {
                // If the page etag equals the stored one, every item on the page is skipped. In a
                // full download etag is null, so any non-null page etag is processed.
                if (body.etag != etag) {
                    TREE.i("received ${body.items.size} calendars")
                    for (calendar in body.items) {
                        handleCalendar(data, calendar, ignoreItemEtags)
                    }
                } else {
                    TREE.i("etag didn't change")
                }
            } else {
                TREE.i("received nothing")
            }

            return body
        }
    }

    @Throws(RemoteException::class)
    private fun handleCalendar(data: SyncData, calendar: Calendar, ignoreItemEtags: Boolean) {
        // Hidden calendars are removed locally like deleted ones, so a calendar that is unhidden
        // later comes back as an insert.
        if (calendar.deleted || calendar.hidden) {
            TREE.d("delete $calendar")
            calendarDb.delete(data, calendar.id)
        } else {
            // A null local etag means the calendar is not stored yet. Example: local "a" and
            // remote "a" do nothing on a regular sync but cause an update on a full one.
            val localEtag = calendarDb.getCalendarEtag(data, calendar.id)
            if (localEtag == null) {
                TREE.d("insert $calendar")
                calendarDb.insert(data, calendar)
            } else if (ignoreItemEtags || localEtag != calendar.etag) {
                TREE.d("update $calendar; local etag $localEtag (ignored? $ignoreItemEtags)")
                calendarDb.update(data, calendar)
            } else {
                TREE.d("nothing $calendar")
            }
        }
    }

    private fun handleError(data: SyncData, response: Response<*>): Nothing {
        val code = response.code()

        // sync token was invalid; do full sync
        if (code == 410) {
            // The nested call runs a complete full sync and saves its own state. Throwing
            // IgnoredException afterwards stops the outer page loop, so the outer save cannot
            // overwrite that state.
            TREE.i("410 gone: do full calendar download")
            data.fullSync = true
            actualSync(data)
            throw IgnoredException()
        }

        // Only a 401 passes true to SyncException; every other code passes false.
        if (code == 401) {
            throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        } else {
            throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }
}
