package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * A Graph checklistItem of a To Do task; stored locally as a child task of it.
 */
@JsonClass(generateAdapter = true)
data class ToDoTaskCheckListItem(
    val id: String,
    val displayName: String,
    val isChecked: Boolean = false,
)
