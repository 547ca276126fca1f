package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Event
import com.dorderex.noos.google.model.EventInsert
import com.dorderex.noos.google.model.EventUpdate
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Google Calendar event endpoints
 */
interface EventsApi {

    /**
     * List Events
     */
    @GET("calendar/v3/calendars/{calendarId}/events")
    fun list(
        @Path("calendarId") calendarId: String,
        @Query("syncToken") syncToken: String?,
        @Query("pageToken") pageToken: String?,
        @Query("showDeleted") showDeleted: Boolean
    ): Call<EventsResponse>

    /**
     * Delete Events
     */
    @DELETE("calendar/v3/calendars/{calendarId}/events/{eventId}")
    fun delete(
        @Path("calendarId") calendarId: String,
        @Path("eventId") eventId: String,
        @Query("sendNotifications") sendNotifications: Boolean
    ): Call<Unit>

    /**
     * Insert Events
     */
    @POST("calendar/v3/calendars/{calendarId}/events")
    fun insert(
        @Path("calendarId") calendarId: String,
        @Query("sendNotifications") sendNotifications: Boolean = false,
        @Query("supportsAttachments") supportsAttachments: Boolean = false,
        @Body event: EventInsert
    ): Call<Event>

    /**
     * Patch Events
     */
    @PATCH("calendar/v3/calendars/{calendarId}/events/{eventId}")
    fun patch(
        @Path("calendarId") calendarId: String,
        @Path("eventId") eventId: String,
        @Query("sendNotifications") sendNotifications: Boolean = false,
        @Query("supportsAttachments") supportsAttachments: Boolean = false,
        @Body event: EventUpdate
    ): Call<Event>
}
