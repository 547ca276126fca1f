package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.TaskList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Google Tasks task-list endpoints of the signed-in user. Bodies of insert and patch are the
 * fields to set, e.g. {"title": "Work"}.
 */
interface TaskListsApi {

    /**
     * Pages hold at most 100 lists; a null pageToken is left out of the query.
     */
    @GET("tasks/v1/users/@me/lists?maxResults=100")
    fun list(@Query("pageToken") pageToken: String?): Call<TaskListListResponse>

    @POST("tasks/v1/users/@me/lists")
    fun insert(@Body fields: Map<String, String>): Call<TaskList>

    @PATCH("tasks/v1/users/@me/lists/{taskList}")
    fun patch(@Path("taskList") taskListId: String, @Body fields: Map<String, String>): Call<TaskList>

    @DELETE("tasks/v1/users/@me/lists/{taskList}")
    fun delete(@Path("taskList") taskListId: String): Call<Unit>
}
