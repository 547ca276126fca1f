/*
 * Retrofit interface for Outlook tasks on the Microsoft Graph beta endpoint, scoped by principal
 * name. Listing and creating tasks go through a task folder path, so they need the folder id.
 * Update, delete and the attachment calls address the task directly by its id. Attachments are
 * sent and received as reference attachments.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.microsoft.model.Task
import com.dorderex.noos.microsoft.model.TaskInsert
import com.dorderex.noos.microsoft.model.TaskUpdate
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TasksApi {
    /**
     * A null skip omits $skip, so the first page of the folder's tasks is fetched; a value skips
     * that many earlier results.
     */
    @GET("beta/users/{principalName}/outlook/taskFolders/{folderId}/tasks")
    fun list(
            @Path("principalName") principalName: String,
            @Path("folderId") folderId: String,
            @Query("\$skip") skip: String?
    ): Call<TasksResponse>

    /**
     * The fixed $select limits each attachment to its id, name and content type, plus four fields
     * read through the microsoft.graph.referenceAttachment type cast.
     */
    @GET("beta/users/{principalName}/outlook/tasks/{taskId}/attachments?\$select=id,name,contentType,microsoft.graph.referenceAttachment/isFolder,microsoft.graph.referenceAttachment/sourceUrl,microsoft.graph.referenceAttachment/providerType,microsoft.graph.referenceAttachment/thumbnailUrl")
    fun listAttachments(
            @Path("principalName") principalName: String,
            @Path("taskId") taskId: String
    ): Call<TaskAttachmentsResponse>

    @POST("beta/users/{principalName}/outlook/taskFolders/{folderId}/tasks")
    fun create(
            @Path("principalName") principalName: String,
            @Path("folderId") folderId: String,
            @Body task: TaskInsert
    ): Call<Task>

    /**
     * Posts a reference attachment to the task and returns the attachment the server created.
     */
    @POST("beta/users/{principalName}/outlook/tasks/{taskId}/attachments")
    fun createAttachment(
            @Path("principalName") principalName: String,
            @Path("taskId") taskId: String,
            @Body attachment: ReferenceAttachmentInsert
    ): Call<ReferenceAttachment>

    @PATCH("beta/users/{principalName}/outlook/tasks/{taskId}")
    fun update(
            @Path("principalName") principalName: String,
            @Path("taskId") taskId: String,
            @Body task: TaskUpdate
    ): Call<Task>

    @DELETE("beta/users/{principalName}/outlook/tasks/{taskId}")
    fun delete(
            @Path("principalName") principalName: String,
            @Path("taskId") taskId: String
    ): Call<Unit>

    /**
     * Removes one attachment and leaves the task itself in place.
     */
    @DELETE("beta/users/{principalName}/outlook/tasks/{taskId}/attachments/{attachmentId}")
    fun deleteAttachment(
            @Path("principalName") principalName: String,
            @Path("taskId") taskId: String,
            @Path("attachmentId") attachmentId: String
    ): Call<Unit>
}
