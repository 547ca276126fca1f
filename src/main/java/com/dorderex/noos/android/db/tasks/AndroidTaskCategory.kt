package com.dorderex.noos.android.db.tasks

/**
 * A category given to a task (TasksContract.Categories.ITEMS_URI).
 */
interface AndroidTaskCategory {
    val localId: String
    val name: String
}
