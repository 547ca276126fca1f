package com.dorderex.noos.google.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The signed-in user's calendar list. A null syncToken or pageToken is left out of the query.
 */
interface CalendarListApi {
    @GET("calendar/v3/users/me/calendarList")
    fun list(
        @Query("syncToken") syncToken: String?,
        @Query("pageToken") pageToken: String?,
        @Query("showDeleted") showDeleted: Boolean,
        @Query("showHidden") showHidden: Boolean
    ): Call<CalendarListResponse>
}
