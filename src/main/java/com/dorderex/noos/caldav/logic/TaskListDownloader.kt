/*
 * Downloads the collection listing through TaskListApi and mirrors every entry that passes
 * isValidTaskList into TaskListDb. actualSync only logs and then hands off to
 * downloadTaskListPage, which makes two passes over the response. The first pass seeds a first
 * sync token in SyncStateDb for lists that have none and collects their ids. The second pass, in
 * handleTaskList, inserts or updates each list by comparing the stored cTag with the server's
 * cTag. Stored lists outside the collected ids are then deleted, but only when more than one id
 * was collected, and a failed call or null body is logged and changes nothing.
 */
package com.dorderex.noos.caldav.logic

import android.util.Log
import com.dorderex.noos.auth.CalDavProviderFeatures
import com.dorderex.noos.caldav.api.TaskListApi
import com.dorderex.noos.caldav.db.SyncState
import com.dorderex.noos.caldav.db.SyncStateDb
import com.dorderex.noos.caldav.db.TaskListDb
import com.dorderex.noos.caldav.model.ListTaskListMultistatus
import com.dorderex.noos.caldav.model.ListTaskListResponse
import com.dorderex.noos.caldav.model.TaskList
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData

class TaskListDownloader(
    private val stateDb: SyncStateDb,
    private val taskListDb: TaskListDb,
    private val taskListApi: TaskListApi
) : AbstractSyncOperation() {

    /**
     * Within this method data.fullSync only picks the log message; both branches run the same
     * download.
     */
    override fun actualSync(data: SyncData) {
        if (data.fullSync) {
            log(Log.INFO) { "full tasklist download" }
        } else {
            log(Log.INFO) { "regular tasklist download" }
        }
        downloadTaskListPage(data)
    }

    /**
     * Returns the parsed multistatus on success and null on a failed call or a missing body.
     */
    private fun downloadTaskListPage(data: SyncData): ListTaskListMultistatus? {
        val response =
            taskListApi.list(data.extrasCalDav[1] as String, JacksonXmlConfig.listCollectionsRb).execute()
        val body = response.body()
        return if (response.isSuccessful && body != null) {
            val syncedTaskListIds = mutableListOf<String>()
            for (resp in body.responses) {
                for (propStat in resp.propStat.orEmpty()) {
                    if (!isValidTaskList(data, propStat.taskList, resp.id)) {
                        continue
                    }
                    // State is reloaded for every valid entry, so a token saved for an earlier
                    // list is part of the state that the next save starts from.
                    val state = stateDb.load(data) ?: SyncState()
                    val stateDbListId = buildTaskListIdForStateDb(resp.id)
                    // Only lists without a stored token are seeded; an existing token is never
                    // overwritten here.
                    if (state.eventSyncToken(stateDbListId) == null) {
                        // Seed a first sync token for lists that are not yet in the state db
                        if (propStat.taskList.syncToken != null) {
                            // For example a server token "abc" is stored as "abc_firstSyncToken".
                            val firstSyncToken = "${propStat.taskList.syncToken}_firstSyncToken"
                            val newState = state.eventCopy(stateDbListId, firstSyncToken)
                            stateDb.save(data, newState, state)
                        } else {
                            // Without a sync token the cTag is used instead, so cTag "7" becomes
                            // "CTAG_STATE_DB_7_firstSyncToken"; isValidTaskList rejects only an
                            // empty cTag, so a whitespace-only cTag can still reach the blank
                            // branch, which stores nothing and only logs.
                            val cTag = propStat.taskList.cTag
                            if (cTag.isNullOrBlank()) {
                                log(Log.INFO) { "No cTag provided by server for task list $stateDbListId." }
                            } else {
                                val newState = state.eventCopy(
                                    stateDbListId,
                                    "CTAG_STATE_DB_${cTag}_firstSyncToken"
                                )
                                stateDb.save(data, newState, state)
                            }
                        }
                    }

                    // Ids are collected per valid propstat, so a response with two valid propstats
                    // adds its id twice.
                    syncedTaskListIds.add(resp.id)
                }
            }
            // handleTaskList rechecks validity itself, so entries skipped in the first pass are
            // skipped here too.
            for (r in body.responses) {
                handleTaskList(data, r)
            }
            // Deletion runs only when at least two ids were collected; a listing that yields zero
            // or one valid list leaves stored lists in place.
            if (syncedTaskListIds.isNotEmpty() && syncedTaskListIds.size > 1) {
                taskListDb.deleteEverythingExcept(data, syncedTaskListIds)
            }
            body
        } else {
            log(Log.ERROR) { "TaskListDownloader failed! code: ${response.code()} message: ${response.message()}" }
            null
        }
    }

    /**
     * Chooses per valid propstat between insert, update and no-op by comparing the cTag stored for
     * the list id with the server's cTag.
     */
    private fun handleTaskList(data: SyncData, response: ListTaskListResponse) {
        val listId = response.id
        for (item in response.propStat.orEmpty()) {
            if (!isValidTaskList(data, item.taskList, listId)) {
                continue
            }

            val caldavId = data.extrasCalDav[0] as String
            val dbCTag = taskListDb.getTaskListCTag(data, listId)
            val serverCTag = item.taskList.cTag

            when {
                // The !! cannot fail because isValidTaskList has already required a non-empty
                // cTag.
                dbCTag == null -> {
                    log(Log.DEBUG) { "insert ${item.taskList}" }
                    taskListDb.insert(
                        data,
                        item.taskList,
                        listId,
                        caldavId,
                        serverCTag!!,
                        isPrimaryTaskList(data, item.taskList.name, caldavId)
                    )
                }
                // A changed cTag, for example stored "5" against server "6", triggers an update;
                // whether the color may be set is decided by CalDavProviderFeatures from
                // extrasCalDav[2].
                dbCTag != serverCTag -> {
                    log(Log.DEBUG) { "update ${item.taskList}" }
                    taskListDb.update(
                        data,
                        item.taskList,
                        listId,
                        serverCTag!!,
                        CalDavProviderFeatures.canSetTaskListColor(data.extrasCalDav[2])
                    )
                }
                else -> log(Log.DEBUG) { "nothing. CTag is up to date for ${item.taskList.name}" }
            }
        }
    }

    /**
     * Returns false for a null name; for iCloud only an exact, case-insensitive match against the
     * listed localized names counts.
     */
    private fun isPrimaryTaskList(data: SyncData, taskListName: String?, caldavId: String): Boolean {
        if (taskListName == null) {
            return false
        }
        // On iCloud the primary list is recognized by its localized default name.
        if (data.extrasCalDav[2] == "icloud") {
            return listOf(
                "reminders",
                "erinnerungen",
                "recordatorios",
                "rappels",
                "promemoria",
                "lembretes",
                "напоминания",
                "提醒事项",
                "提醒事項",
                "przypomnienia",
                "připomínky",
                "リマインダー"
            ).any { it.equals(taskListName, ignoreCase = true) }
        }

        // Check task names against user's primary caldav name or common primary task list names
        val primaryRegex = Regex("\\b(personal|main|tasks)\\b|${Regex.escape(caldavId)}", RegexOption.IGNORE_CASE)
        // The caldav id is escaped, so it matches literally anywhere in the name, while personal,
        // main and tasks must stand as whole words: "Work tasks" matches but "Taskmaster" does
        // not.
        return primaryRegex.containsMatchIn(taskListName)
    }

    /**
     * A list is accepted only if it exists, is not an iCloud URL ending in calendars/, has no
     * deleted marker, has a non-empty cTag and name, and declares a VTODO component; a missing
     * component set yields null and fails the == true check.
     */
    private fun isValidTaskList(data: SyncData, taskList: TaskList?, listUrl: String): Boolean {
        if (taskList == null) {
            return false
        }
        if (data.extrasCalDav[2] == "icloud" && listUrl.endsWith("calendars/")) {
            return false
        }
        return taskList.deleted == null &&
            !taskList.cTag.isNullOrEmpty() &&
            !taskList.name.isNullOrEmpty() &&
            taskList.supportedComponents
                ?.components
                ?.any { it.name == "VTODO" } == true
    }

    /**
     * Because the function is inline, the message lambda runs only when TREE reports the priority
     * as loggable, so no string is built for suppressed levels.
     */
    private inline fun log(priority: Int, message: () -> String) {
        val tree = TREE
        if (tree.isLoggable(priority, null)) {
            tree.rawLog(priority, null, null, message())
        }
    }
}
