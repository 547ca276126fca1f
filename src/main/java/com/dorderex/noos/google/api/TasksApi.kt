/*
 * Declares Retrofit calls against the Google Tasks REST API for a single task list: paged listing,
 * insert, update, move and delete. Each method returns a Call that the caller must execute.
 * Listing pages through results by passing the previous response's nextPageToken as pageToken.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Task
import com.dorderex.noos.google.model.TaskInsert
import com.dorderex.noos.google.model.TaskUpdate
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TasksApi {

    /**
     * Pages hold at most 100 items. A null pageToken is left out of the query by Retrofit, which
     * requests the first page.
     */
    @GET("tasks/v1/lists/{taskList}/tasks?maxResults=100")
    fun list(
        @Path("taskList") taskListId: String,
        @Query("showHidden") showHidden: Boolean,
        @Query("showCompleted") showCompleted: Boolean,
        @Query("showDeleted") showDeleted: Boolean,
        @Query("pageToken") pageToken: String?
    ): Call<TaskListResponse>

    /**
     * Same as list, with updatedMin limiting results to recently changed tasks; a null updatedMin
     * is omitted.
     */
    @GET("tasks/v1/lists/{taskList}/tasks?maxResults=100")
    fun listEfficient(
        @Path("taskList") taskListId: String,
        @Query("showHidden") showHidden: Boolean,
        @Query("showCompleted") showCompleted: Boolean,
        @Query("showDeleted") showDeleted: Boolean,
        @Query("pageToken") pageToken: String?,
        @Query("updatedMin") updatedMin: String?
    ): Call<TaskListResponse>

    /**
     * The fields filter cuts each item down to id, parent, position and hidden/deleted flags,
     * matching the small TaskPositionResponse shape. Hidden and completed tasks are included so no
     * position is skipped.
     */
    @GET("tasks/v1/lists/{taskList}/tasks?maxResults=100&showCompleted=true&showHidden=true&showDeleted=false&fields=nextPageToken,items(id,parent,position,hidden,deleted)")
    fun listPositions(
        @Path("taskList") taskListId: String,
        @Query("pageToken") pageToken: String?
    ): Call<TaskPositionResponse>

    /**
     * parent and previous place the new task in the tree; a null value omits that parameter.
     */
    @POST("tasks/v1/lists/{taskList}/tasks")
    fun insert(
        @Path("taskList") taskListId: String,
        @Query("parent") parent: String?,
        @Query("previous") previous: String?,
        @Body task: TaskInsert
    ): Call<Task>

    @PUT("tasks/v1/lists/{taskList}/tasks/{task}")
    fun update(
        @Path("taskList") taskListId: String,
        @Path("task") taskId: String,
        @Body task: TaskUpdate
    ): Call<Task>

    /**
     * Only changes placement; the body is empty and the target comes from parent and previous.
     */
    @POST("tasks/v1/lists/{taskList}/tasks/{task}/move")
    fun move(
        @Path("taskList") taskListId: String,
        @Path("task") taskId: String,
        @Query("parent") parent: String?,
        @Query("previous") previous: String?
    ): Call<Task>

    /**
     * Typed Unit because the response body is not used.
     */
    @DELETE("tasks/v1/lists/{taskList}/tasks/{task}")
    fun delete(
        @Path("taskList") taskListId: String,
        @Path("task") taskId: String
    ): Call<Unit>
}
