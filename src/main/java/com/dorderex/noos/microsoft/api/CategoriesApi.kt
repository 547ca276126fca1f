package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Category
import com.dorderex.noos.microsoft.model.CategoryInsert
import com.dorderex.noos.microsoft.model.CategoryUpdate
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The master categories of the mailbox principalName (Graph beta, like the Outlook task folders).
 * The list comes in one answer, without pages.
 */
interface CategoriesApi {
    @GET("beta/users/{principalName}/outlook/masterCategories")
    fun list(@Path("principalName") principalName: String): Call<CategoriesResponse>

    @POST("beta/users/{principalName}/outlook/masterCategories")
    fun create(
        @Path("principalName") principalName: String,
        @Body category: CategoryInsert
    ): Call<Category>

    /** Only the colour of a category can change; its name is fixed once created. */
    @PATCH("beta/users/{principalName}/outlook/masterCategories/{categoryId}")
    fun update(
        @Path("principalName") principalName: String,
        @Path("categoryId") categoryId: String,
        @Body category: CategoryUpdate
    ): Call<Category>

    @DELETE("beta/users/{principalName}/outlook/masterCategories/{categoryId}")
    fun delete(
        @Path("principalName") principalName: String,
        @Path("categoryId") categoryId: String
    ): Call<Unit>
}
