/*
 * Refreshes the calendar and event color tables, but only on a full sync or when no "updated"
 * value has been saved yet. actualSync decides whether to fetch, download writes both color sets
 * when the server's updated value differs from the stored one, and the value it returns is saved
 * as the new token. Every error response goes to handleError, which always throws.
 */
package com.dorderex.noos.google.logic

import android.os.RemoteException

import com.dorderex.noos.google.api.ColorsApi
import com.dorderex.noos.google.db.ColorDb
import com.dorderex.noos.google.db.SyncState
import com.dorderex.noos.google.db.SyncStateDb
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException

import java.io.IOException

import retrofit2.Response

class ColorDownloader(
        private val stateDb: SyncStateDb,
        private val colorDb: ColorDb,
        private val colorsApi: ColorsApi
) : AbstractSyncOperation() {

    @Throws(RemoteException::class, IOException::class)
    override fun actualSync(data: SyncData) {
        val state = stateDb.load(data) ?: SyncState()

        // The state is saved on both branches; when the download is skipped, the same token is
        // written back unchanged.
        var updatedToken = state.colorsUpdated
        if (data.fullSync || updatedToken == null) {
            TREE.i("color download")
            updatedToken = download(data, updatedToken)
        } else {
            TREE.i("not downloading colors outside of full syncs")
        }

        stateDb.save(data, state.copy(colorsUpdated = updatedToken), state)
    }

    @Throws(RemoteException::class)
    private fun download(data: SyncData, updatedToken: String?): String? {
        val request = colorsApi.get()
        val response = request.execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            handleError(response)
        } else {
            // Example: on the first run the stored value is null, so any non-null body.updated
            // writes both color sets. A matching value leaves the local tables untouched.
            if (updatedToken != body.updated) {
                TREE.i("received ${body.calendar.size} calendar colors")
                colorDb.setCalendarColors(data, body.calendar)

                TREE.i("received ${body.event.size} event colors")
                colorDb.setEventColors(data, body.event)
            } else {
                TREE.i("updated didn't change")
            }

            // Returned even when unchanged, so the saved token always matches the server's latest
            // value.
            return body.updated
        }
    }

    /**
     * No status code here triggers a retry. A 401 and any other code differ only in the flag and
     * the message given to SyncException.
     */
    private fun handleError(response: Response<*>): Nothing {
        val code = response.code()
        if (code == 401) {
            throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
        } else {
            throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
        }
    }
}
