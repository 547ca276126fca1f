package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A new checklist item as posted to Graph; localId and the local parent task id stay out of JSON.
 */
@JsonClass(generateAdapter = true)
data class ToDoCheckListItemInsert(
    @Transient val localId: String? = null,
    @Transient val parentId: String? = null,
    val displayName: String,
    val isChecked: Boolean,
)
