/*
 * Models a task as a data class whose Moshi JSON adapter is generated from the annotation.
 * Properties typed with `?` accept JSON null, while the others must hold a value.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Task(
    val id: String,
    val changeKey: String,
    val subject: String,
    val dueDateTime: DateTimeTimeZone?,
    val status: Status,
    val body: ItemBody,
    val importance: Importance,
    val recurrence: PatternedRecurrence?,
    val isReminderOn: Boolean,
    val sensitivity: Sensitivity,
    val reminderDateTime: DateTimeTimeZone?,
    val hasAttachments: Boolean,
    val categories: List<String>,
    val assignedTo: String?,
    val owner: String?,
    val startDateTime: DateTimeTimeZone?,
    val completedDateTime: DateTimeTimeZone?
) {
    /**
     * Constant names are written exactly as the JSON strings they match, because Moshi's built-in
     * enum handling maps values by constant name.
     */
    @JsonClass(generateAdapter = false)
    enum class Status {
        notStarted,
        inProgress,
        completed,
        waitingOnOthers,
        deferred
    }

    /**
     * Matched by exact name like Status, so a JSON value outside these three fails to parse.
     */
    @JsonClass(generateAdapter = false)
    enum class Importance {
        low,
        normal,
        high
    }
}
