/*
 * A Moshi-serialised response carrying an update string plus calendar and event color lists.
 */
package com.dorderex.noos.google.api

import com.dorderex.noos.google.model.Color
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ColorsResponse(
        val updated: String,
        val calendar: List<Color>,
        val event: List<Color>
)
