package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A Graph emailAddress; EmailAddressJsonAdapter requires both keys.
 */
@JsonClass(generateAdapter = true)
data class EmailAddress(
    val address: String,
    val name: String,
)
