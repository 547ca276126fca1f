package com.dorderex.noos.google.db

import com.dorderex.noos.google.model.Color
import com.dorderex.noos.ops.SyncData

/**
 * Keeps Google's calendar and event colour palettes for the account.
 */
interface ColorDb {

    fun setCalendarColors(data: SyncData, colors: List<Color>)

    fun setEventColors(data: SyncData, colors: List<Color>)
}
