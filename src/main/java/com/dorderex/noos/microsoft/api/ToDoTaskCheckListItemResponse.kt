/*
 * Holds the value array Graph returns when listing a To Do task's checklist items.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.ToDoTaskCheckListItem
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ToDoTaskCheckListItemResponse(val value: List<ToDoTaskCheckListItem>)
