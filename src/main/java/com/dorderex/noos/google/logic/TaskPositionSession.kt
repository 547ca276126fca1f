package com.dorderex.noos.google.logic

import com.dorderex.noos.google.db.TaskListDb
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import retrofit2.Call

/**
 * What the operations of one Google task sync tell each other about positions, handed on in the
 * sync extras by [GoogleTaskListSync]. [dirty]: local positions were waiting for upload when the
 * run began.
 */
class TaskPositionSession(val dirty: Boolean) {
    /** A task upload failed, so its position can't be placed. */
    var uploadFailed = false
    var positionUploadFailed = false
    var positionDownloadFailed = false
    /** The task lists came down completely. */
    var listsDownloaded = false
    /** Google ids of the lists whose tasks came down. */
    val downloadedLists: MutableSet<String> = LinkedHashSet()
}

/** The session of the run [GoogleTaskListSync] started. */
internal val SyncData.positionSession: TaskPositionSession
    get() = extras.getValue("extras.google.tasks.positionSession") as TaskPositionSession

/**
 * Runs the call and gives the body of a success (null for no content); else throws a
 * SyncException, asking for re-authentication on 401.
 */
internal fun <T> Call<T>.send(): T? {
    val response = execute()
    if (!response.isSuccessful) {
        val code = response.code()
        throw SyncException(code == 401, "code: $code body: ${response.errorBody()?.string()}")
    }
    return response.body()
}

/** Runs [block] for each list that syncs; the first failure that is not a refused token is thrown after the rest ran. */
internal fun TaskListDb.forEachList(data: SyncData, block: (String) -> Unit) {
    var failure: SyncException? = null
    for (listId in getSyncableTaskLists(data)) {
        try {
            block(listId)
        } catch (e: SyncException) {
            if (e.reauthenticate) throw e
            failure = failure ?: e
        }
    }
    failure?.let { throw it }
}
