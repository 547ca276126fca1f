/*
 * Holds a task's local and sync ids, list, parent and position.
 */
package com.dorderex.noos.google.db

data class LocalTaskPosition(
    val localId: String,
    val syncId: String,
    val listId: String,
    val parentId: String,
    val position: Int
)
