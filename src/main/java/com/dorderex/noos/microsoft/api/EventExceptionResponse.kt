/*
 * Holds an event id and its originalStart string, both required in JSON.
 */
package com.dorderex.noos.microsoft.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventExceptionResponse(
    val id: String,
    val originalStart: String,
)
