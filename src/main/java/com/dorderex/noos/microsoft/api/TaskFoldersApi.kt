/*
 * Retrofit interface to list, create, update and delete a user's Outlook task folders on the
 * Microsoft Graph beta endpoint, with each path scoped by the principal name.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.TaskFolder
import com.dorderex.noos.microsoft.model.TaskFolderInsert
import com.dorderex.noos.microsoft.model.TaskFolderUpdate
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TaskFoldersApi {
    /**
     * A null skip leaves out the $skip parameter and fetches the first page. A non-null value
     * skips past earlier results, and the response's nextLink shows that more pages exist.
     */
    @GET("beta/users/{principalName}/outlook/taskFolders")
    fun list(
            @Path("principalName") principalName: String,
            @Query("\$skip") skip: String?
    ): Call<TaskFoldersResponse>

    @POST("beta/users/{principalName}/outlook/taskFolders")
    fun create(
            @Path("principalName") principalName: String,
            @Body taskFolder: TaskFolderInsert
    ): Call<TaskFolder>

    @PATCH("beta/users/{principalName}/outlook/taskFolders/{folderId}")
    fun update(
            @Path("principalName") principalName: String,
            @Path("folderId") folderId: String,
            @Body taskFolder: TaskFolderUpdate
    ): Call<TaskFolder>

    /**
     * The call gives only success or failure, with no folder in its result.
     */
    @DELETE("beta/users/{principalName}/outlook/taskFolders/{folderId}")
    fun delete(
            @Path("principalName") principalName: String,
            @Path("folderId") folderId: String
    ): Call<Unit>
}
