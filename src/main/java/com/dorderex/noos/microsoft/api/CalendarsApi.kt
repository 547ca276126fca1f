package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Calendar
import com.dorderex.noos.microsoft.model.CalendarInsert
import com.dorderex.noos.microsoft.model.CalendarUpdate
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Calendar endpoints of the mailbox principalName. They use the Graph beta version, whose calendars
 * carry isSharedWithMe (v1.0 ones don't, and Calendar requires it).
 */
internal interface CalendarsApi {
    /**
     * Paged by $skip; a null skip is left out of the query.
     */
    @GET("beta/users/{principalName}/calendars")
    fun list(
        @Path("principalName") principalName: String,
        @Query("\$skip") skip: String?
    ): Call<CalendarsResponse>

    @POST("beta/users/{principalName}/calendars")
    fun create(
        @Path("principalName") principalName: String,
        @Body calendar: CalendarInsert
    ): Call<Calendar>

    @PATCH("beta/users/{principalName}/calendars/{calendarId}")
    fun update(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String,
        @Body calendar: CalendarUpdate
    ): Call<Calendar>

    @DELETE("beta/users/{principalName}/calendars/{calendarId}")
    fun delete(
        @Path("principalName") principalName: String,
        @Path("calendarId") calendarId: String
    ): Call<Unit>
}
