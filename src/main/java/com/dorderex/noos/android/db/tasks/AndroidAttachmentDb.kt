package com.dorderex.noos.android.db.tasks

import android.accounts.Account

/**
 * The attachments of synced tasks, each task named by its sync id and its list's sync id.
 */
interface AndroidAttachmentDb {

    fun <T> getAttachment(account: Account, syncId: String, taskSyncId: String, taskListSyncId: String, mapper: (AndroidAttachment) -> T): T?

    fun deleteEverythingExcept(account: Account, syncIds: List<String>, taskSyncId: String, taskListSyncId: String)

    fun getDeletedAttachments(account: Account, taskSyncId: String, taskListSyncId: String): List<String>

    fun insert(
        account: Account,
        syncId: String,
        taskSyncId: String,
        taskListSyncId: String,
        name: String,
        sourceUrl: String,
        isFolder: Boolean,
        providerType: AndroidAttachment.AttachmentProvider,
        mimeType: String?,
        thumbnailUrl: String?
    ): Long

    fun delete(account: Account, syncId: String, taskSyncId: String, taskListSyncId: String)
}
