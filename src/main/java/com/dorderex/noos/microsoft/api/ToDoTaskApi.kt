package com.dorderex.noos.microsoft.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Microsoft To Do endpoints (Graph v1.0) of the user userId. Null query values are left out.
 */
interface ToDoTaskApi {
    /**
     * The tasks of a list as a delta query: pages follow with $skiptoken, the last page's deltaLink
     * holds the $deltatoken of the next round.
     */
    @GET("v1.0/users/{userId}/todo/lists/{taskListId}/tasks/delta")
    fun list(
        @Path("userId") userId: String,
        @Path("taskListId") taskListId: String,
        @Query("\$deltatoken") deltaToken: String?,
        @Query("\$skiptoken") skip: String?
    ): Call<ToDoTaskResponse>

    /**
     * The tasks of a list matching filter (a due-date window), paged with $skiptoken.
     */
    @GET("v1.0/users/{userId}/todo/lists/{taskListId}/tasks")
    fun listCurrentMonth(
        @Path("userId") userId: String,
        @Path("taskListId") taskListId: String,
        @Query("\$filter") filter: String,
        @Query("\$skiptoken") skip: String?
    ): Call<ToDoTaskResponse>

    @GET("v1.0/users/{userId}/todo/lists/{taskListId}/tasks/{taskId}/checklistItems")
    fun listCheckListItems(
        @Path("userId") userId: String,
        @Path("taskListId") taskListId: String,
        @Path("taskId") taskId: String
    ): Call<ToDoTaskCheckListItemResponse>

    @GET("v1.0/users/{userId}/todo/lists/{taskListId}/tasks/{taskId}/attachments")
    fun listAttachments(
        @Path("userId") userId: String,
        @Path("taskListId") taskListId: String,
        @Path("taskId") taskId: String
    ): Call<ToDoTaskAttachmentsResponse>
}
