/*
 * Reads and writes task attachment rows through a content provider client, scoped to one account
 * with forSync. Each method first turns the task and task list sync ids into a local task id
 * through LocalIdCache, then matches rows on that taskId, usually together with the attachment's
 * sync_external_id. Queries share PROJECTION and wrap the cursor in RealAndroidAttachment, which
 * the caller's mapper reads while the cursor is still open. Insert sets both sync flags to 0 and
 * update clears the changed flag, so only rows whose flags are non-zero show up in the dirty and
 * deleted queries.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import com.welmerel.bc2contract.TasksContract
import com.dorderex.noos.android.db.CURSOR_IDENTITY
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.buildAttachmentLocalId
import com.dorderex.noos.android.db.buildAttachmentMail
import com.dorderex.noos.android.db.buildNotInSelection
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapRows
import com.dorderex.noos.android.db.putAsInt

internal class RealAndroidAttachmentDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidAttachmentDb {

    /**
     * Returns null when the provider gives no cursor or no row matches; otherwise it maps the
     * first row once and then insists that no second row exists.
     */
    override fun <T> getAttachment(account: Account, syncId: String, taskSyncId: String, taskListSyncId: String, mapper: (AndroidAttachment) -> T): T? {
        val taskId = localIdCache.localTaskId(account, taskSyncId, taskListSyncId)
        val cursor = client.query(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            PROJECTION,
            """
                sync_external_id = ? AND
                taskId = ?""",
            arrayOf(syncId, taskId),
            null
        ) ?: return null

        // At most one attachment may match the given sync id and task
        return cursor.use {
            // The wrapper is made before the cursor moves, so it reads whatever row the cursor is
            // on when the mapper uses it, and it is only valid until use closes the cursor.
            val attachment = RealAndroidAttachment(cursor)
            if (!cursor.moveToFirst()) {
                return@use null
            }
            val item = mapper(attachment)
            // The check runs after the mapper, so a duplicate match throws IllegalStateException
            // and the mapped result is discarded.
            check(!cursor.moveToNext()) { "Cursor has more than one item" }
            item
        }
    }

    /**
     * Deletes this task's attachments whose sync_external_id is not in syncIds. The taskId
     * placeholder comes first, then one placeholder per sync id, matching the argument order; for
     * example, syncIds [a, b] gives arguments [taskId, a, b].
     */
    override fun deleteEverythingExcept(account: Account, syncIds: List<String>, taskSyncId: String, taskListSyncId: String) {
        val taskId = localIdCache.localTaskId(account, taskSyncId, taskListSyncId)
        client.delete(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            buildNotInSelection(
                """
                taskId = ? AND
                sync_external_id NOT IN (""",
                syncIds.size
            ),
            arrayOf(taskId, *syncIds.toTypedArray())
        )
    }

    /**
     * Dirty means changed but not deleted; rows with the deleted flag set are left to
     * getDeletedAttachments.
     */
    override fun <T> getDirtyAttachments(account: Account, taskSyncId: String, taskListSyncId: String, mapper: (AndroidAttachment) -> T): List<T> {
        return client.query(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            PROJECTION,
            """
                taskId = ? AND
                sync_changed_flag != 0 AND
                sync_deleted_flag = 0""",
            arrayOf(localIdCache.localTaskId(account, taskSyncId, taskListSyncId)),
            null
        ).mapRows(::RealAndroidAttachment, mapper)
    }

    /**
     * Returns the sync ids of deleted rows that have a sync_external_id. If the provider returns
     * no cursor, the result is an empty list.
     */
    override fun getDeletedAttachments(account: Account, taskSyncId: String, taskListSyncId: String): List<String> {
        return client.query(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            PROJECTION,
            """
                taskId = ? AND
                sync_external_id is not null AND
                sync_deleted_flag != 0""",
            arrayOf(localIdCache.localTaskId(account, taskSyncId, taskListSyncId)),
            null
        )?.use { cursor ->
            val row = CURSOR_IDENTITY(cursor)
            List(cursor.count) { position ->
                cursor.moveToPosition(position)
                // Index 0 is sync_external_id only because it is the first column in PROJECTION.
                row.getString(0)
            }
        }.orEmpty()
    }

    /**
     * Returns the new row id parsed from the last path segment of the returned URI. A null URI or
     * segment throws NullPointerException, and a non-numeric segment throws NumberFormatException.
     */
    override fun insert(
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
    ): Long {
        return client.insert(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            ContentValues().apply {
                // The local _id is generated here, not left to the provider.
                put("_id", buildAttachmentLocalId())
                put("sync_external_id", syncId)
                put("taskId", localIdCache.localTaskId(account, taskSyncId, taskListSyncId))
                put("name", name)
                put("sourceUrl", sourceUrl)
                putAsInt("isFolder", isFolder)
                put("provider", providerType.toValue())
                put("mimeType", mimeType)
                put("thumbnailUrl", thumbnailUrl)
                put("mail", buildAttachmentMail(account))
                put("path", "")
                put("attendee_access", 0)
                // Both flags start at 0, so a freshly inserted server attachment appears in
                // neither the dirty nor the deleted query.
                put("sync_deleted_flag", 0)
                put("sync_changed_flag", 0)
            }
        )!!.lastPathSegment!!.toLong()
    }

    /**
     * Writes the server's values to the attachment; it is then clean.
     */
    override fun update(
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
    ) {
        // Matching on sync id plus local task id leaves an attachment with the same sync id under
        // another task untouched. The deleted flag, mail and path are not changed.
        client.update(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            ContentValues().apply {
                put("name", name)
                put("sourceUrl", sourceUrl)
                putAsInt("isFolder", isFolder)
                put("provider", providerType.toValue())
                put("mimeType", mimeType)
                put("thumbnailUrl", thumbnailUrl)
                put("sync_changed_flag", 0)
            },
            """
                sync_external_id = ? AND
                taskId = ?""",
            arrayOf(syncId, localIdCache.localTaskId(account, taskSyncId, taskListSyncId))
        )
    }

    /**
     * Removes the row outright instead of setting sync_deleted_flag, using the same sync id and
     * task id match as update.
     */
    override fun delete(account: Account, syncId: String, taskSyncId: String, taskListSyncId: String) {
        client.delete(
            TasksContract.TaskAttachments.CONTENT_URI.forSync(account),
            """
                sync_external_id = ? AND
                taskId = ?""",
            arrayOf(syncId, localIdCache.localTaskId(account, taskSyncId, taskListSyncId))
        )
    }

    companion object {
        /**
         * Column order shared by every query here; getDeletedAttachments reads index 0, so
         * sync_external_id must stay first.
         */
        private val PROJECTION = arrayOf(
            "sync_external_id",
            "_id",
            "taskId",
            "name",
            "mimeType",
            "isFolder",
            "provider",
            "sourceUrl",
            "thumbnailUrl"
        )
    }
}
