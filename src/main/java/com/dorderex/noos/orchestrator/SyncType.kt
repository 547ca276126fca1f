package com.dorderex.noos.orchestrator

/** Which provider a sync run is for. */
enum class SyncType { CALENDAR, TASKS }
