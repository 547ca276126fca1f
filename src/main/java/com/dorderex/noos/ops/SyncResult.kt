package com.dorderex.noos.ops

/** Whether the operations after this one still run. */
enum class SyncResult { CONTINUE, ABORT }
