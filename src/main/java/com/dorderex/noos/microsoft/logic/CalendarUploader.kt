/*
 * Pushes local calendar changes to the remote calendars API in a fixed order: new calendars are
 * created, then dirty ones are updated, then deleted ones are removed. Each list is read from
 * CalendarDb just before it is processed. Every call addresses the mailbox by the principal name
 * from the sync extras, falling back to the user id, and each remote result is written back to
 * CalendarDb. A 404 on update or delete means the calendar is already gone remotely, while other
 * failures end the sync with a SyncException from one of the handle*Error methods.
 */
package com.dorderex.noos.microsoft.logic

import android.os.RemoteException
import android.util.Log
import com.dorderex.noos.microsoft.api.CalendarsApi
import com.dorderex.noos.microsoft.db.CalendarDb
import com.dorderex.noos.microsoft.model.CalendarInsert
import com.dorderex.noos.microsoft.model.CalendarUpdate
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import retrofit2.Response

internal class CalendarUploader(
    private val calendarDb: CalendarDb,
    private val calendarsApi: CalendarsApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class)
    override fun actualSync(data: SyncData) {
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "calendar upload; full: ${data.fullSync}")
        }

        val newCalendars = calendarDb.getNewCalendars(data)
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "${newCalendars.size} new calendars")
        }
        newCalendars.forEach { createCalendar(data, it) }

        val dirtyCalendars = calendarDb.getDirtyCalendars(data)
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "${dirtyCalendars.size} dirty calendars")
        }
        dirtyCalendars.forEach { updateCalendar(data, it) }

        val deletedCalendars = calendarDb.getDeletedCalendars(data)
        if (TREE.isLoggable(Log.INFO, null)) {
            TREE.rawLog(Log.INFO, null, null, "${deletedCalendars.size} deleted calendars")
        }
        deletedCalendars.forEach { deleteCalendar(data, it) }
    }

    @Throws(RemoteException::class)
    private fun createCalendar(data: SyncData, insert: CalendarInsert) {

        // Kept apart from insert so that the comparison after creation can tell whether the create
        // request was altered.
        var request: CalendarInsert = insert

        // without a preset color the hex color is set by a separate update after creation
        if (request.color == null) {
            // After this copy, request differs from insert only when insert carried a hexColor
            // that was cleared here.
            request = request.copy(hexColor = null)
        }

        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "calendar $request")
        val response = calendarsApi.create(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId, request
        ).execute()
        var responseData = response.body()
        if (!response.isSuccessful || responseData == null) {
            handleCreationError(response)
        }

        // Runs only when hexColor was stripped above. The remote id from the create response
        // addresses a second call that sets the colour, and that call's response then replaces
        // responseData.
        if (request != insert) {
            val updates = CalendarUpdate(responseData.id)
            updates.hexColor(insert.hexColor ?: "#a6d1f5")

            val colorResponse =
                calendarsApi.update(
                    data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
                    updates.id,
                    updates
                )
                    .execute()
            responseData = colorResponse.body()
            if (!colorResponse.isSuccessful || responseData == null) {
                handleUpdateError(colorResponse)
            }
        }

        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "create response $responseData")
        // insert.localId ties the remote result back to the local row that produced it, since that
        // row had no remote id before the create.
        calendarDb.update(data, responseData, insert.localId)
    }

    @Throws(RemoteException::class)
    private fun deleteCalendar(data: SyncData, id: String) {
        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "deleting $id")
        val response = calendarsApi.delete(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId, id
        ).execute()
        // A 404 counts as already deleted remotely, so the local row is still removed. Any other
        // failure throws before the local delete, which leaves the row to be retried.
        if (!response.isSuccessful && response.code() != 404) {
            handleDeletionError(response)
        }
        calendarDb.delete(data, id)
    }

    @Throws(RemoteException::class)
    private fun updateCalendar(data: SyncData, calendar: CalendarUpdate) {
        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "update $calendar")
        val response = calendarsApi.update(
            data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
            calendar.id,
            calendar
        ).execute()

        val result = response.body()
        // A 404 means the calendar no longer exists remotely, so the local copy is dropped and the
        // sync goes on instead of failing.
        if (!response.isSuccessful || result == null) {
            // If not found remotely delete it locally
            if (response.code() == 404) {
                if (TREE.isLoggable(Log.DEBUG, null)) {
                    TREE.rawLog(Log.DEBUG, null, null, "calendar not found... deleting it locally")
                }
                calendarDb.delete(data, calendar.id)
                return
            }

            handleUpdateError(response)
        }

        if (TREE.isLoggable(Log.DEBUG, null)) TREE.rawLog(Log.DEBUG, null, null, "update response $result")
        calendarDb.update(data, result)
    }

    /**
     * Each of the error handlers returns Nothing, so callers can treat the response body as
     * non-null after their check. A 401 yields a SyncException with true as its first argument,
     * and other codes yield false.
     */
    private fun handleCreationError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            val message = "unauthorized: ${response.errorBody()?.string()}"
            throw SyncException(true, message)
        } else {
            val message = "code: $code body: ${response.errorBody()?.string()}"
            throw SyncException(false, message)
        }
    }

    /**
     * deleteCalendar lets a 404 through before calling here, so reaching this with a 404 raises an
     * AssertionError.
     */
    private fun handleDeletionError(response: Response<*>): Nothing {
        if (response.code() == 404) {
            throw AssertionError("should already be handled")
        }

        val code = response.code()
        if (code == 401) {
            val message = "unauthorized: ${response.errorBody()?.string()}"
            throw SyncException(true, message)
        } else {
            val message = "code: $code body: ${response.errorBody()?.string()}"
            throw SyncException(false, message)
        }
    }

    /**
     * Used by updateCalendar and by the colour update in createCalendar. updateCalendar deals with
     * a 404 itself before calling, so here a 404 raises an AssertionError.
     */
    private fun handleUpdateError(response: Response<*>): Nothing {
        if (response.code() == 404) {
            throw AssertionError("should already be handled")
        }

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
