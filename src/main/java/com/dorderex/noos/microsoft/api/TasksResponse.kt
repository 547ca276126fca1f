/*
 * Holds one decoded page of tasks, plus the link to the next page when the JSON supplies one.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Task
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TasksResponse(
    val value: List<Task>,
    @Json(name = "@odata.nextLink")
    val nextLink: String?
)
