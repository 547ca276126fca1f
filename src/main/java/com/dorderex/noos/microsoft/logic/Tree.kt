package com.dorderex.noos.microsoft.logic

import timber.log.Timber
import timber.log.Tree

/** The log of the Microsoft operations' top-level helpers. */
internal val TREE: Tree = Timber.tagged("noos/sync/microsoft")
