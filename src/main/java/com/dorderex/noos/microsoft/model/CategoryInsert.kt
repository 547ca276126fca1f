/*
 * Holds a new category's name and color; localId stays out of JSON.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CategoryInsert(
    @Transient val localId: Long? = null,
    val displayName: String,
    val color: CategoryColor,
)
