/*
 * Builds MicrosoftTasksSync objects for Dagger from seven SyncOperation providers, wrapping each
 * one in a Lazy when an instance is requested. The seven values keep one fixed order through the
 * constructor, create, get and newInstance. Because all seven share a type, swapping two arguments
 * would still compile but would wire the wrong operation into that slot.
 */
package com.dorderex.noos.microsoft.logic;

import com.dorderex.noos.ops.SyncOperation;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class MicrosoftTasksSync_Factory implements Factory<MicrosoftTasksSync> {
  private final Provider<SyncOperation> categoriesUpProvider;

  private final Provider<SyncOperation> foldersUpProvider;

  private final Provider<SyncOperation> tasksUpProvider;

  private final Provider<SyncOperation> categoriesDownProvider;

  private final Provider<SyncOperation> foldersDownProvider;

  private final Provider<SyncOperation> tasksDownProvider;

  private final Provider<SyncOperation> sharedSyncProvider;

  /**
   * Only stores the providers and calls none of them, so building the factory creates no
   * SyncOperation.
   */
  public MicrosoftTasksSync_Factory(Provider<SyncOperation> categoriesUpProvider,
      Provider<SyncOperation> foldersUpProvider, Provider<SyncOperation> tasksUpProvider,
      Provider<SyncOperation> categoriesDownProvider,
      Provider<SyncOperation> foldersDownProvider, Provider<SyncOperation> tasksDownProvider,
      Provider<SyncOperation> sharedSyncProvider) {
    this.categoriesUpProvider = categoriesUpProvider;
    this.foldersUpProvider = foldersUpProvider;
    this.tasksUpProvider = tasksUpProvider;
    this.categoriesDownProvider = categoriesDownProvider;
    this.foldersDownProvider = foldersDownProvider;
    this.tasksDownProvider = tasksDownProvider;
    this.sharedSyncProvider = sharedSyncProvider;
  }

  @Override
  public MicrosoftTasksSync get() {
    // Each call makes fresh Lazy wrappers, so every MicrosoftTasksSync gets its own. Within one
    // wrapper, DoubleCheck calls the provider at most once, on the first get(), and caches the
    // result. No operation is built until the sync asks for it, and an operation that is never
    // asked for is never built.
    return newInstance(
        DoubleCheck.lazy(categoriesUpProvider), DoubleCheck.lazy(foldersUpProvider),
        DoubleCheck.lazy(tasksUpProvider), DoubleCheck.lazy(categoriesDownProvider),
        DoubleCheck.lazy(foldersDownProvider), DoubleCheck.lazy(tasksDownProvider),
        DoubleCheck.lazy(sharedSyncProvider));
  }

  public static MicrosoftTasksSync_Factory create(
      Provider<SyncOperation> categoriesUpProvider, Provider<SyncOperation> foldersUpProvider,
      Provider<SyncOperation> tasksUpProvider, Provider<SyncOperation> categoriesDownProvider,
      Provider<SyncOperation> foldersDownProvider, Provider<SyncOperation> tasksDownProvider,
      Provider<SyncOperation> sharedSyncProvider) {
    return new MicrosoftTasksSync_Factory(
        categoriesUpProvider, foldersUpProvider, tasksUpProvider, categoriesDownProvider,
        foldersDownProvider, tasksDownProvider, sharedSyncProvider);
  }

  /**
   * Skips the providers: callers hand in ready Lazy values directly, in the same seven-argument
   * order that create uses.
   */
  public static MicrosoftTasksSync newInstance(
      Lazy<SyncOperation> categoriesUpProvider, Lazy<SyncOperation> foldersUpProvider,
      Lazy<SyncOperation> tasksUpProvider, Lazy<SyncOperation> categoriesDownProvider,
      Lazy<SyncOperation> foldersDownProvider, Lazy<SyncOperation> tasksDownProvider,
      Lazy<SyncOperation> sharedSyncProvider) {
    return new MicrosoftTasksSync(
        categoriesUpProvider, foldersUpProvider, tasksUpProvider, categoriesDownProvider,
        foldersDownProvider, tasksDownProvider, sharedSyncProvider);
  }
}
