package com.dorderex.noos.microsoft.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Graph sensitivity of an event or task; "private" is a Kotlin keyword, hence private_.
 */
@JsonClass(generateAdapter = false)
enum class Sensitivity {
    normal,
    personal,
    @Json(name = "private") private_,
    confidential,
}
