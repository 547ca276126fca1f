/*
 * Implements AndroidTaskListDb over the Tasklists table of the tasks provider. Every query and
 * delete by selection starts with SELECTION_ACCOUNT, so the account name and type are always the
 * first two arguments. Rows are read through RealAndroidTaskList and its PROJECTION. insert writes
 * the account columns that those selections later match on.
 */
package com.dorderex.noos.android.db.tasks

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.buildNotInSelection
import com.dorderex.noos.android.db.forSync
import com.dorderex.noos.android.db.mapRows
import com.dorderex.noos.android.db.mapSingleRow
import com.dorderex.noos.android.db.putAsInt
import com.dorderex.noos.android.db.putOptional
import com.welmerel.bc2contract.TasksContract.Tasklists

/**
 * The account's task lists in the tasks provider. Writes are the sync adapter's: they leave a
 * list clean (sync_changed_flag 0).
 */
internal class RealAndroidTaskListDb(private val client: ContentProviderClient) : AndroidTaskListDb {

    /**
     * Prepends the account filter; any extra arguments follow the account name and type.
     */
    private fun query(account: Account, selection: String, vararg args: String) = client.query(
        Tasklists.CONTENT_URI.forSync(account),
        RealAndroidTaskList.PROJECTION,
        "$SELECTION_ACCOUNT AND $selection",
        arrayOf(account.name, account.type, *args),
        null
    )

    /**
     * There is no deleted-flag filter here, so a list marked deleted is still found by its sync
     * id.
     */
    override fun <T> getTaskList(account: Account, syncId: String, mapper: (AndroidTaskList) -> T): T? =
        query(account, "sync_external_id = ?", syncId).mapSingleRow(::RealAndroidTaskList, mapper)

    /**
     * Lists marked deleted are left out.
     */
    override fun <T> getTaskLists(account: Account, mapper: (AndroidTaskList) -> T): List<T> =
        query(account, "sync_deleted_flag = 0").mapRows(::RealAndroidTaskList, mapper)

    override fun <T> getDirtyTaskLists(account: Account, mapper: (AndroidTaskList) -> T): List<T> =
        query(account, "sync_changed_flag != 0 AND sync_deleted_flag = 0")
            .mapRows(::RealAndroidTaskList, mapper)

    /**
     * Deleted lists without a sync id are left out. The mapper reads column 1 of PROJECTION,
     * sync_external_id, straight from the cursor.
     */
    override fun getDeletedTaskLists(account: Account): List<String> =
        query(account, "sync_deleted_flag != 0 AND sync_external_id IS NOT NULL")
            .mapRows({ it }) { it.getString(1) }

    override fun insert(account: Account, syncId: String, name: String, color: Int, isDefault: Boolean, accessLevel: Int, timeZone: String, etag: String?) {
        client.insert(Tasklists.CONTENT_URI.forSync(account), ContentValues().apply {
            // These two columns are what SELECTION_ACCOUNT matches, so a row inserted without them
            // would never be found by this class.
            put("tasklist_account_name", account.name)
            put("tasklist_account_type", account.type)
            put("sync_external_id", syncId)
            put("tasklist_name", name)
            put("tasklist_color", color)
            putAsInt("tasklist_is_primary", isDefault)
            put("tasklist_access_level", accessLevel)
            put("tasklist_timezone", timeZone)
            put("tasklist_etag", etag)
        })
    }

    /**
     * Has two ways to address the row. With a local id, the row's URI is used and there is no
     * selection; without one, the row is matched by account and sync id, so that sync id must
     * already be stored and is written again unchanged.
     */
    override fun update(account: Account, syncId: String, localId: String?, name: Optional<String>, isDefault: Optional<Boolean>, etag: Optional<String?>, color: Optional<Int>) {
        val uri = if (localId != null) Tasklists.CONTENT_URI.forSync(account, localId) else Tasklists.CONTENT_URI.forSync(account)
        client.update(uri, ContentValues().apply {
            put("sync_external_id", syncId)
            // Clears the changed flag so getDirtyTaskLists stops returning the list.
            put("sync_changed_flag", 0)
            putOptional("tasklist_name", name)
            putOptional("tasklist_is_primary", isDefault)
            putOptional("tasklist_etag", etag)
            putOptional("tasklist_color", color)
        }, if (localId != null) null else "$SELECTION_ACCOUNT AND sync_external_id = ?",
            if (localId != null) null else arrayOf(account.name, account.type, syncId))
    }

    override fun delete(account: Account, syncId: String) {
        client.delete(Tasklists.CONTENT_URI.forSync(account), "$SELECTION_ACCOUNT AND sync_external_id = ?", arrayOf(account.name, account.type, syncId))
    }

    /**
     * Deletes every list of the account whose sync id is not in syncIds; the ids fill the NOT IN
     * placeholders after the two account arguments.
     */
    override fun deleteEverythingExcept(account: Account, syncIds: List<String>) {
        client.delete(
            Tasklists.CONTENT_URI.forSync(account),
            buildNotInSelection("$SELECTION_ACCOUNT AND sync_external_id NOT IN (", syncIds.size),
            arrayOf(account.name, account.type, *syncIds.toTypedArray())
        )
    }

    companion object {
        private const val SELECTION_ACCOUNT = "tasklist_account_name = ? AND tasklist_account_type = ?"
    }
}
