package com.dorderex.noos.caldav.api

import com.dorderex.noos.caldav.model.ListTaskListMultistatus
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Url

/**
 * The collections of a CalDAV calendar home.
 */
interface TaskListApi {

    /** PROPFIND with depth 1 on the calendar home [url]: the home and each collection in it. */
    @Headers("Depth: 1")
    @HTTP(method = "PROPFIND", hasBody = true)
    fun list(@Url url: String, @Body body: RequestBody): Call<ListTaskListMultistatus>
}
