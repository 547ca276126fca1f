/*
 * Connects the Microsoft task sync to the Android task, reminder and category tables, in both
 * directions. Each method first resolves the account from the SyncData. For upload, getNewTasks
 * and getDirtyTasks read the same dirty set and split it on whether syncId is null. For download,
 * insert and update write the task row first, then its reminder and categories, all keyed by the
 * server id and folder.
 */
package com.dorderex.noos.android.microsoft.db

import android.os.RemoteException

import com.dorderex.noos.android.db.Optional
import com.dorderex.noos.android.db.tasks.AndroidReminderDb
import com.dorderex.noos.android.db.tasks.AndroidTask
import com.dorderex.noos.android.db.tasks.AndroidTaskCategoryDb
import com.dorderex.noos.android.db.tasks.AndroidTaskDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.microsoft.db.TaskDb
import com.dorderex.noos.microsoft.model.Task
import com.dorderex.noos.microsoft.model.TaskInsert
import com.dorderex.noos.microsoft.model.TaskUpdate
import com.dorderex.noos.ops.SyncData

class TaskDbForAndroid(
  private val taskDb: AndroidTaskDb,
  private val reminderDb: AndroidReminderDb,
  private val categoryDb: AndroidTaskCategoryDb
) : TaskDb {
  @Throws(RemoteException::class)
  override fun getTaskChangeKey(data: SyncData, id: String, folderId: String): String? {
    // The local row's etag is what gets compared as the Microsoft change key.
    return taskDb.getTask(data.account(), id, folderId) { task ->
      task.etag
    }
  }

  @Throws(RemoteException::class)
  override fun getNewTasks(data: SyncData, folderId: String): List<TaskInsert> {
    val account = data.account()
    // Only dirty tasks never synced (null syncId) become inserts. Synced ones map to null and
    // filterNotNull drops them, so getDirtyTasks handles them instead.
    return taskDb.getDirtyTasks(account, folderId) { task: AndroidTask ->
      if (task.syncId == null) {
        // Only the first stored reminder is sent; if the task has none, firstOrNull passes null.
        task.toInsert(
          reminderDb.getReminders(account, task.localId) { reminder ->
            reminder.toDateTimeTimeZone(task)
          }.firstOrNull(),
          categoryDb.getCategories(account, task.localId) { category ->
            category.name
          }
        )
      } else null
    }.filterNotNull()
  }

  @Throws(RemoteException::class)
  override fun getDirtyTasks(data: SyncData, folderId: String): List<TaskUpdate> {
    val account = data.account()
    // This is the reverse of getNewTasks' filter: only tasks that already have a server id become
    // updates.
    return taskDb.getDirtyTasks(account, folderId) { task: AndroidTask ->
      if (task.syncId != null) {
        task.toUpdate(
          reminderDb.getReminders(account, task.localId) { reminder ->
            reminder.toDateTimeTimeZone(task)
          }.firstOrNull(),
          categoryDb.getCategories(account, task.localId) { category ->
            category.name
          }
        )
      } else null
    }.filterNotNull()
  }

  @Throws(RemoteException::class)
  override fun getDeletedTasks(data: SyncData, folderId: String): List<String> {
    return taskDb.getDeletedTasks(data.account(), folderId)
  }

  @Throws(RemoteException::class)
  override fun insert(data: SyncData, task: Task, folderId: String) {
    val account = data.account()
    val syncId = task.id
    // The attendee count, location and calendar fields are written as fixed defaults because the
    // Microsoft task carries no values for them.
    taskDb.insert(
      account = account,
      syncId = syncId,
      taskListSyncId = folderId,
      dueTime = task.dueDate,
      allDay = task.allDay,
      timeZone = task.timeZone,
      rrule = task.rrule,
      completed = false,
      status = task.status.toAndroidStatus(),
      priority = task.importance.toAndroidPriority(),
      title = task.subject,
      attendees = 0,
      location = "",
      notes = task.body.content,
      calendar = "",
      statusDetailed = task.status.toAndroidStatusDetailed(),
      confidentiality = task.sensitivity.toAndroidSensitivity(),
      assignee = task.assignedTo,
      owner = task.owner,
      startTime = task.startDateTime?.toMillis(task.timeZone, true),
      completionDate = task.completedDateTime?.toMillis(task.timeZone, true),
      eTag = task.changeKey
    )
    // as for To Do tasks, a reminder without a due date is not kept: the provider counts it back from the due date
    if (task.isReminderOn && task.dueDateTime != null) {
      // reminderMethod must be non-null whenever the reminder is on; otherwise `!!` throws before
      // any reminder row is written.
      reminderDb.insert(
        account,
        syncId,
        folderId,
        task.reminderMethod!!,
        task.reminderMinutesBeforeStart
      )
    }
    // The list index is stored as each category's position, so ["Red", "Blue"] is written as Red=0
    // and Blue=1, keeping server order.
    task.categories.forEachIndexed { i, name ->
      categoryDb.insert(account, task.id, folderId, name, i)
    }
  }

  @Throws(RemoteException::class)
  override fun update(data: SyncData, task: Task, folderId: String, localId: String?) {
    val account = data.account()
    // Every field is wrapped in Optional.some, so each listed column takes the server value even
    // when that value is null.
    taskDb.update(
      account = account,
      syncId = task.id,
      taskListSyncId = folderId,
      localId = localId,
      dueTime = Optional.some(task.dueDate),
      allDay = Optional.some(task.allDay),
      timeZone = Optional.some(task.timeZone),
      rrule = Optional.some(task.rrule),
      status = Optional.some(task.status.toAndroidStatus()),
      priority = Optional.some(task.importance.toAndroidPriority()),
      title = Optional.some(task.subject),
      notes = Optional.some(task.body.content),
      assignee = Optional.some(task.assignedTo),
      owner = Optional.some(task.owner),
      startTime = Optional.some(task.startDateTime?.toMillis(task.timeZone, true)),
      completionDate = Optional.some(task.completedDateTime?.toMillis(task.timeZone, true)),
      eTag = Optional.some(task.changeKey)
    )
    // Existing reminders are removed first so that repeated updates do not pile up rows. When the
    // reminder is off or there is no due date, the task ends with none.
    reminderDb.getReminders(account, task.id, folderId) { reminder -> reminder.localId }.forEach {
      reminderDb.delete(account, it)
    }
    if (task.isReminderOn && task.dueDateTime != null) {
      reminderDb.insert(
        account,
        task.id,
        folderId,
        task.reminderMethod!!,
        task.reminderMinutesBeforeStart
      )
    }
    // Categories are likewise cleared, then reinserted with fresh positions, so removed or
    // reordered server categories are reflected locally.
    categoryDb.getCategories(account, task.id, folderId) { it.localId }.forEach {
      categoryDb.delete(account, it)
    }
    task.categories.forEachIndexed { index, s ->
      categoryDb.insert(account, task.id, folderId, s, index)
    }
  }

  @Throws(RemoteException::class)
  override fun delete(data: SyncData, id: String, folderId: String) {
    // The task is removed by its server id within the folder.
    taskDb.delete(data.account(), id, folderId)
  }

  @Throws(RemoteException::class)
  override fun deleteEverythingExcept(data: SyncData, folderId: String, ids: List<String>) {
    // checklist items (child tasks) come from To Do; an Outlook folder lists only its tasks
    taskDb.deleteEverythingExcept(data.account(), ids, folderId, topLevelOnly = true)
  }
}
