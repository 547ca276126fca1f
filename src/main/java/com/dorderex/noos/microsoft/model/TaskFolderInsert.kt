/*
 * Holds the body for creating a folder; localId is @Transient, so only name is serialized.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TaskFolderInsert(@Transient val localId: String? = null, val name: String)
