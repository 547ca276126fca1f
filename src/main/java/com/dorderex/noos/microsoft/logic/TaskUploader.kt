/*
 * Pushes local task changes for one folder to a remote tasks API and writes the server's replies
 * back into the local task and attachment databases. actualSync reads the folder id from the sync
 * extras, then creates new tasks, updates dirty ones and deletes removed ones, in that order. Each
 * task that is created or updated then has its new attachments posted and its deleted attachments
 * removed. Every request is addressed to the principal name extra when it is set, otherwise to the
 * user id. Failed responses go to handler methods that always throw, so any failure ends the whole
 * pass.
 */
package com.dorderex.noos.microsoft.logic

import android.os.RemoteException
import android.util.Log
import com.dorderex.noos.microsoft.api.TasksApi
import com.dorderex.noos.microsoft.db.TaskAttachmentDb
import com.dorderex.noos.microsoft.db.TaskDb
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert
import com.dorderex.noos.microsoft.model.Task
import com.dorderex.noos.microsoft.model.TaskInsert
import com.dorderex.noos.microsoft.model.TaskUpdate
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import java.io.IOException
import retrofit2.Response

// Logs at debug priority when the tree accepts it.
private inline fun logDebug(message: () -> String) {
  // The message lambda is invoked only inside the isLoggable check, so its string is never built
  // when debug output is filtered out.
  val tree = TREE
  if (tree.isLoggable(Log.DEBUG, null)) {
    tree.rawLog(Log.DEBUG, null, null, message())
  }
}

// Logs at info priority when the tree accepts it.
private inline fun logInfo(message: () -> String) {
  val tree = TREE
  if (tree.isLoggable(Log.INFO, null)) {
    tree.rawLog(Log.INFO, null, null, message())
  }
}

/**
 * Keeps no state beyond the two databases and the API client; each pass takes everything else from
 * the SyncData it is given.
 */
internal class TaskUploader(
  private val taskDb: TaskDb,
  private val attachmentDb: TaskAttachmentDb,
  private val tasksApi: TasksApi,
) : AbstractSyncOperation() {

  @Throws(RemoteException::class, IOException::class)
  override fun actualSync(data: SyncData) {
    logInfo { "task upload; full: ${data.fullSync}" }

    // The folder id extra must exist and be a String; every later step reads the same key again
    // the same way.
    val folderId = data.extras.getValue("extras.microsoft.tasks.folderId") as String

    // The three passes run one after another, and an exception from any request stops all
    // remaining passes, including those of later tasks.
    val newTasks = taskDb.getNewTasks(data, folderId)
    logInfo { "${newTasks.size} new tasks" }
    for (task in newTasks) {
      createTask(data, task)
    }

    val dirtyTasks = taskDb.getDirtyTasks(data, folderId)
    logInfo { "${dirtyTasks.size} dirty tasks" }
    for (task in dirtyTasks) {
      updateTask(data, task)
    }

    val deletedTasks = taskDb.getDeletedTasks(data, folderId)
    logInfo { "${deletedTasks.size} deleted tasks" }
    for (task in deletedTasks) {
      deleteTask(data, task)
    }
  }

  @Throws(RemoteException::class, IOException::class)
  private fun createTask(
    data: SyncData,
    taskInsert: TaskInsert
  ) {
    logDebug { "insert $taskInsert with $taskInsert" }
    // The principal name extra takes precedence; data.userId is used only when that extra is
    // missing or null.
    val response = tasksApi.create(
      data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
      data.extras.getValue("extras.microsoft.tasks.folderId") as String,
      taskInsert,
    ).execute()
    val body = response.body()
    // handleCreationError returns Nothing, so past this check the compiler treats body as
    // non-null, which lets body.id be used below without a null check.
    if (!response.isSuccessful || body == null) {
      handleCreationError(response)
    }

    logDebug { "create response $body" }

    // localId carries the insert's localId alongside the server copy.
    taskDb.update(
      data = data,
      task = body,
      folderId = data.extras.getValue("extras.microsoft.tasks.folderId") as String,
      localId = taskInsert.localId,
    )

    // Attachments are looked up and sent under the id the server assigned, not the insert's
    // localId.
    uploadAttachments(data, body.id)
  }

  @Throws(RemoteException::class, IOException::class)
  private fun deleteTask(data: SyncData, taskId: String) {
    logDebug { "deleting $taskId" }
    val response = tasksApi.delete(data.extras["extras.microsoft.principalName"] as String? ?: data.userId, taskId).execute()
    // A 404 counts as already deleted: for example, code 404 fails isSuccessful but skips the
    // handler, so the local row is still removed.
    if (!response.isSuccessful && response.code() != 404) {
      handleDeletionError(response)
    }

    taskDb.delete(data, taskId, data.extras.getValue("extras.microsoft.tasks.folderId") as String)
  }

  @Throws(RemoteException::class, IOException::class)
  private fun updateTask(data: SyncData, task: TaskUpdate) {
    logDebug { "update $task" }
    val response = tasksApi.update(data.extras["extras.microsoft.principalName"] as String? ?: data.userId, task.id, task).execute()
    val body = response.body()
    if (!response.isSuccessful || body == null) {
      // When the server no longer has the task, the local copy is dropped and the method returns,
      // so that task's attachments are not uploaded.
      if (response.code() == 404) {
        logDebug { "task not found... deleting it locally" }
        taskDb.delete(data, task.id, data.extras.getValue("extras.microsoft.tasks.folderId") as String)
        return
      } else {
        handleUpdateError(response)
      }
    }

    logDebug { "update response $body" }
    // The server's body replaces the local copy, so fields set by the server are stored locally.
    taskDb.update(data, body, data.extras.getValue("extras.microsoft.tasks.folderId") as String)

    // Uses task.id, the id the update request was sent for.
    uploadAttachments(data, task.id)
  }

  @Throws(RemoteException::class, IOException::class)
  private fun uploadAttachments(data: SyncData, taskId: String) {
    val folderId = data.extras.getValue("extras.microsoft.tasks.folderId") as String

    // New attachments are created before deleted ones are removed, and both passes run only for
    // this one task.
    val newAttachments = attachmentDb.getNewAttachments(data, taskId, folderId)
    logInfo { "${newAttachments.size} new attachments" }
    for (attachment in newAttachments) {
      createAttachment(data, taskId, attachment)
    }

    val deletedAttachments = attachmentDb.getDeletedAttachments(data, taskId, folderId)
    logInfo { "${deletedAttachments.size} deleted attachments" }
    for (attachmentId in deletedAttachments) {
      deleteAttachment(data, taskId, attachmentId)
    }
  }

  @Throws(RemoteException::class, IOException::class)
  private fun createAttachment(
    data: SyncData,
    taskId: String,
    insert: ReferenceAttachmentInsert,
  ) {
    logDebug { "insert $insert with $insert" }
    val response =
      tasksApi.createAttachment(
        data.extras["extras.microsoft.principalName"] as String? ?: data.userId,
        taskId,
        insert,
      ).execute()
    val body = response.body()
    if (!response.isSuccessful || body == null) {
      handleAttachmentCreationError(response)
    }

    logDebug { "create response $body" }

    // Stores the server's attachment under the task and folder it was created for.
    attachmentDb.update(
      data = data,
      attachment = body,
      taskId = taskId,
      folderId = data.extras.getValue("extras.microsoft.tasks.folderId") as String,
    )
  }

  @Throws(RemoteException::class, IOException::class)
  private fun deleteAttachment(data: SyncData, taskId: String, attachmentId: String) {
    logDebug { "deleting $attachmentId" }
    val response = tasksApi.deleteAttachment(data.extras["extras.microsoft.principalName"] as String? ?: data.userId, taskId, attachmentId).execute()
    // As with tasks, a 404 means the attachment is already gone remotely and only the local delete
    // runs.
    if (!response.isSuccessful && response.code() != 404) {
      handleAttachmentDeletionError(response)
    }

    attachmentDb.delete(data, attachmentId, taskId, data.extras.getValue("extras.microsoft.tasks.folderId") as String)
  }

  private fun handleCreationError(response: Response<Task>): Nothing {
    when (response.code()) {
      // Reading errorBody().string() consumes the error body, so each handler reads it only once,
      // when building its message. Only 401 passes true as the first SyncException argument.
      401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
      else -> throw SyncException(false, "code: ${response.code()} body: ${response.errorBody()?.string()}")
    }
  }

  private fun handleUpdateError(response: Response<Task>): Nothing {
    when (response.code()) {
      // updateTask deletes locally and returns on 404 before calling this, so reaching this branch
      // means a caller broke that rule.
      404 -> throw AssertionError("should already be handled")
      401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
      else -> throw SyncException(false, "code: ${response.code()} body: ${response.errorBody()?.string()}")
    }
  }

  private fun handleDeletionError(response: Response<Unit>): Nothing {
    when (response.code()) {
      // deleteTask lets a 404 through without calling this, so a 404 here breaks that rule.
      404 -> throw AssertionError("should already be handled")
      401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
      else -> throw SyncException(false, "code: ${response.code()} body: ${response.errorBody()?.string()}")
    }
  }

  /**
   * Unlike the update and delete handlers, no 404 case exists here, so a 404 falls through to the
   * generic exception.
   */
  private fun handleAttachmentCreationError(response: Response<ReferenceAttachment>): Nothing {
    when (response.code()) {
      401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
      else -> throw SyncException(false, "code: ${response.code()} body: ${response.errorBody()?.string()}")
    }
  }

  private fun handleAttachmentDeletionError(response: Response<Unit>): Nothing {
    when (response.code()) {
      // deleteAttachment skips the handler on 404, so this branch is unreachable from that caller.
      404 -> throw AssertionError("should already be handled")
      401 -> throw SyncException(true, "unauthorized: ${response.errorBody()?.string()}")
      else -> throw SyncException(false, "code: ${response.code()} body: ${response.errorBody()?.string()}")
    }
  }
}
