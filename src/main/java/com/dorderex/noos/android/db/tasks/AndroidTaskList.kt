package com.dorderex.noos.android.db.tasks

/**
 * A task list row (TasksContract.Tasklists); primary is the account's default list.
 */
interface AndroidTaskList {
    val localId: String?
    val syncId: String?
    val name: String
    val etag: String?
    val primary: Boolean
}
