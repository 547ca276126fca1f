package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.EventInsert
import com.dorderex.noos.microsoft.model.EventUpdate
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Event and event attachment endpoints of the mailbox principalName (Graph beta, like the
 * calendars). Null query values are left out.
 */
interface EventsApi {
    /**
     * The events of a calendar in [startDateTime, endDateTime] as a delta query: pages follow with
     * $skiptoken, the last page's deltaLink holds the $deltatoken of the next round.
     */
    @GET("beta/users/{principalName}/calendars/{calendarId}/calendarView/delta")
    fun list(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Query("startDateTime") startDateTime: String?,
        @Query("endDateTime") endDateTime: String?,
        @Query("\$deltatoken") deltaToken: String?,
        @Query("\$skiptoken") skipToken: String?
    ): Call<EventsResponse>

    /**
     * Only the id and originalStart of an exception, which listings may leave out.
     */
    @GET("beta/users/{principalName}/calendars/{calendarId}/events/{eventId}?\$select=id,originalStart")
    fun getEventException(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Path("eventId") eventId: String
    ): Call<EventExceptionResponse>

    /**
     * The reference (cloud link) attachments of an event.
     */
    @GET("beta/users/{principalName}/events/{eventId}/attachments?\$filter=isof('microsoft.graph.referenceAttachment')")
    fun listAttachments(
        @Path("principalName") principalName: String,
        @Path("eventId") eventId: String
    ): Call<EventAttachmentsResponse>

    /**
     * The file attachments of an event, with their content.
     */
    @GET("beta/users/{principalName}/calendars/{calendarId}/events/{eventId}/attachments?\$filter=isof('microsoft.graph.fileAttachment')")
    fun listFileAttachments(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Path("eventId") eventId: String
    ): Call<EventFileAttachmentResponse>

    /**
     * The occurrences of the series seriesMasterId in [startDateTime, endDateTime].
     */
    @GET("beta/users/{principalName}/calendars/{calendarId}/events/{seriesMasterId}/instances")
    fun listOccurrences(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Path("seriesMasterId") seriesMasterId: String,
        @Query("startDateTime") startDateTime: String,
        @Query("endDateTime") endDateTime: String
    ): Call<EventsResponse>

    @POST("beta/users/{principalName}/calendars/{calendarId}/events")
    fun create(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Body event: EventInsert
    ): Call<Event>

    @PATCH("beta/users/{principalName}/calendars/{calendarId}/events/{eventId}")
    fun update(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Path("eventId") eventId: String,
        @Body event: EventUpdate
    ): Call<Event>

    @DELETE("beta/users/{principalName}/calendars/{calendarId}/events/{eventId}")
    fun delete(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Path("eventId") eventId: String
    ): Call<Unit>

    @POST("beta/users/{principalName}/events/{eventId}/attachments")
    fun createAttachment(
        @Path("principalName") principalName: String,
        @Path("eventId") eventId: String,
        @Body attachment: ReferenceAttachmentInsert
    ): Call<ReferenceAttachment>

    @DELETE("beta/users/{principalName}/events/{eventId}/attachments/{attachmentId}")
    fun deleteAttachment(
        @Path("principalName") principalName: String,
        @Path("eventId") eventId: String,
        @Path("attachmentId") attachmentId: String
    ): Call<Unit>
}
