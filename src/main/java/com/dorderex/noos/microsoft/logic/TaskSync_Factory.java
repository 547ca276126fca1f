/*
 * Supplies TaskSync<T> instances that pair a TaskFolderDb with one operation of type T, a
 * SyncOperation subtype fixed by whoever calls create. The type parameter travels from create to
 * the factory and on to each TaskSync it builds, so one factory serves a single operation type.
 */
package com.dorderex.noos.microsoft.logic;

import com.dorderex.noos.microsoft.db.TaskFolderDb;
import com.dorderex.noos.ops.SyncOperation;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskSync_Factory<T extends SyncOperation> implements Factory<TaskSync<T>> {
  private final Provider<TaskFolderDb> folderDbProvider;

  private final Provider<T> opProvider;

  public TaskSync_Factory(Provider<TaskFolderDb> folderDbProvider, Provider<T> opProvider) {
    this.folderDbProvider = folderDbProvider;
    this.opProvider = opProvider;
  }

  @Override
  public TaskSync<T> get() {
    // Both providers are read again on every call, giving a new TaskSync each time.
    return newInstance(folderDbProvider.get(), opProvider.get());
  }

  public static <T extends SyncOperation> TaskSync_Factory<T> create(
      Provider<TaskFolderDb> folderDbProvider, Provider<T> opProvider) {
    return new TaskSync_Factory<T>(folderDbProvider, opProvider);
  }

  public static <T extends SyncOperation> TaskSync<T> newInstance(
      TaskFolderDb folderDb, T op) {
    return new TaskSync<T>(folderDb, op);
  }
}
