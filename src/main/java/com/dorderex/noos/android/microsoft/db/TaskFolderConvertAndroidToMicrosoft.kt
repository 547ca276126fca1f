/*
 * Maps a local task list to Microsoft folder payloads: new lists send their local id and name,
 * updates send the server id.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidTaskList
import com.dorderex.noos.microsoft.model.TaskFolderInsert
import com.dorderex.noos.microsoft.model.TaskFolderUpdate

fun AndroidTaskList.toInsert(): TaskFolderInsert = TaskFolderInsert(localId, name)
/**
 * The list must already be synced, or syncId!! throws.
 */
fun AndroidTaskList.toUpdate(): TaskFolderUpdate {
  val update = TaskFolderUpdate(
    id = syncId!!
  )
  // the primary folder's name is never sent
  if (!primary) {
    update.name(name)
  }
  return update
}
