package com.dorderex.noos.android.db.tasks

import android.accounts.Account

/**
 * The attachments of synced tasks, each task named by its sync id and its list's sync id.
 */
interface AndroidAttachmentDb {

    fun <T> getAttachment(account: Account, syncId: String, taskSyncId: String, taskListSyncId: String, mapper: (AndroidAttachment) -> T): T?

    fun deleteEverythingExcept(account: Account, syncIds: List<String>, taskSyncId: String, taskListSyncId: String)

    /** The task's attachments the app added or changed since the last sync. */
    fun <T> getDirtyAttachments(account: Account, taskSyncId: String, taskListSyncId: String, mapper: (AndroidAttachment) -> T): List<T>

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

    fun update(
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
    )

    fun delete(account: Account, syncId: String, taskSyncId: String, taskListSyncId: String)
}
