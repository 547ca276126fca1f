/*
 * Downloads the events of one calendar, whose id comes from the "extras.google.events.calendarId"
 * extra, mirrors them into the event store, and saves that calendar's own sync token and etag.
 * actualSync reads the token and etag from the state, fetches pages through downloadEventPage
 * until no next page token is returned, and saves the new values with eventCopy. Each event goes
 * through handleEvent, which deletes, inserts or updates one row. handleError deletes the calendar
 * locally on 404, restarts as a full sync on 410 when a token was sent, and throws in every case.
 */
package com.dorderex.noos.google.logic

import android.os.RemoteException

import com.dorderex.noos.google.api.EventsApi
import com.dorderex.noos.google.api.EventsResponse
import com.dorderex.noos.google.db.CalendarDb
import com.dorderex.noos.google.db.EventDb
import com.dorderex.noos.google.db.SyncState
import com.dorderex.noos.google.db.SyncStateDb
import com.dorderex.noos.google.model.Event
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.IgnoredException
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException

import java.io.IOException

import retrofit2.Response

class EventDownloader(
    private val stateDb: SyncStateDb,
    private val calendarDb: CalendarDb,
    private val eventDb: EventDb,
    private val eventsApi: EventsApi
) : AbstractSyncOperation() {

  @Throws(RemoteException::class, IOException::class)
  override fun actualSync(data: SyncData) {
    val state = stateDb.load(data) ?: SyncState()

    // The token and etag are loaded even on a full sync, but there they are only logged; the loop
    // passes nulls instead. The String cast throws if the extra holds some other type.
    val syncToken = state.eventSyncToken(data.extras.getValue("extras.google.events.calendarId") as String)
    val etag = state.eventEtag(data.extras.getValue("extras.google.events.calendarId") as String)
    if (data.fullSync) {
      TREE.i("full event download for ${data.extras.getValue("extras.google.events.calendarId") as String}")
    } else {
      TREE.i("regular event download for ${data.extras.getValue("extras.google.events.calendarId") as String}")
    }
    TREE.i("syncToken<$syncToken>, etag<$etag>")

    var newSyncToken: String? = null
    var newEtag: String? = null
    var pageToken: String? = null
    do {
      // A full sync sends no token or etag and ignores item etags, so every event that is already
      // stored gets rewritten.
      val response = if (data.fullSync) {
        downloadEventPage(data, pageToken, null, null, true)
      } else {
        downloadEventPage(data, pageToken, syncToken, etag, false)
      }
      newSyncToken = response.nextSyncToken
      newEtag = response.etag
      pageToken = response.nextPageToken
    } while (pageToken != null)

    // eventCopy replaces only this calendar's token and etag in the state. The save is skipped if
    // any page threw.
    stateDb.save(data, state.eventCopy(
        data.extras.getValue("extras.google.events.calendarId") as String,
        newSyncToken,
        newEtag
    ), state)
  }

  @Throws(RemoteException::class)
  private fun downloadEventPage(
      data: SyncData,
      pageToken: String?,
      syncToken: String?,
      etag: String?,
      ignoreItemEtags: Boolean
  ): EventsResponse {
    TREE.i("event-download: " +
        "pageToken<$pageToken>, syncToken<$syncToken>, etag<$etag>, ignoreItemEtags<$ignoreItemEtags>"
    )

    val request = eventsApi.list(data.extras.getValue("extras.google.events.calendarId") as String,
        syncToken, pageToken, true)
    val response = request.execute()
    val body = response.body()
    if (!response.isSuccessful || body == null) {
      handleError(data, syncToken, response)
    } else {
      if (body.items.isNotEmpty()) {
        // A page whose etag matches the stored one is skipped entirely. In a full sync etag is
        // null, so any non-null page etag is processed.
        if (body.etag != etag) {
          TREE.i("received ${body.items.size} events")
          for (event in body.items) {
            // The time zone and default reminders come from the page response. Inserts receive
            // both, while updates receive only the reminders.
            handleEvent(data, event, body.timeZone, body.defaultReminders, ignoreItemEtags)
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

  private fun handleError(data: SyncData, syncToken: String?, response: Response<*>): Nothing {
    val code = response.code()

    // On a 404 the calendar is removed from the local store and the run ends through
    // IgnoredException, so no event state is saved.
    if (code == 404) {
      TREE.i("404 not found for ${data.extras.getValue("extras.google.events.calendarId") as String}: delete")
      calendarDb.delete(data, data.extras.getValue("extras.google.events.calendarId") as String)
      throw IgnoredException()
    }
    // sync token was invalid; do full sync
    if (code == 410) {
      TREE.i("410 gone for ${data.extras.getValue("extras.google.events.calendarId") as String}: do full event download")
      // The sync restarts only if a token was sent. A 410 during a full download carries no token,
      // so it falls through to SyncException and the restart cannot repeat.
      if (syncToken !== null) {
        data.fullSync = true
        actualSync(data)
        throw IgnoredException()
      }
    }
    // Only a 401 passes true to SyncException; every other code passes false.
    if (code == 401) {
      throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
    } else {
      throw SyncException(false, "code: $code body: ${response.errorBody()?.string()}")
    }
  }

  @Throws(RemoteException::class)
  private fun handleEvent(
      data: SyncData,
      event: Event,
      calendarTimeZone: String,
      defaultReminders: List<Any>,
      ignoreItemEtags: Boolean
  ) {
    // A cancelled event that belongs to a recurring series (non-null recurringEventId) is not
    // deleted. It goes through insert or update instead, so the cancelled instance stays stored.
    if (event.status == Event.Status.CANCELLED && event.recurringEventId == null) {
      TREE.d("delete $event")
      eventDb.delete(data, event.id, data.extras.getValue("extras.google.events.calendarId") as String)
    } else {
      // A null local etag means the event is not stored for this calendar yet. Example: local "x"
      // and remote "x" do nothing on a regular sync but cause an update on a full one.
      val localEtag = eventDb.getEventEtag(data, event.id, data.extras.getValue(
          "extras.google.events.calendarId") as String)
      if (localEtag == null) {
        TREE.d("insert $event")
        eventDb.insert(data, event, data.extras.getValue("extras.google.events.calendarId") as String,
            calendarTimeZone, defaultReminders)
      } else if (ignoreItemEtags || localEtag != event.etag) {
        TREE.d("update $event; local etag $localEtag (ignored? $ignoreItemEtags)")
        eventDb.update(data, event, data.extras.getValue("extras.google.events.calendarId") as String, defaultReminders)
      } else {
        TREE.d("nothing $event")
      }
    }
  }
}
