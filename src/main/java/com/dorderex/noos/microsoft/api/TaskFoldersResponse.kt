/*
 * Moshi-parsed page of task folders, where nextLink maps the @odata.nextLink field and is null
 * when no further page is given.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.TaskFolder
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TaskFoldersResponse(
        val value: List<TaskFolder>,
        @Json(name = "@odata.nextLink") val nextLink: String?
)
