package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ToDoTask
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One page of To Do tasks: a nextLink carries the $skiptoken of the next page, the last page of a
 * delta query a deltaLink with its $deltatoken.
 */
@JsonClass(generateAdapter = true)
data class ToDoTaskResponse(
    val value: List<ToDoTask>,
    @Json(name = "@odata.nextLink") val nextLink: String?,
    @Json(name = "@odata.deltaLink") val deltaLink: String?,
)
