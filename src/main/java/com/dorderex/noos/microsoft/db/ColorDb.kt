package com.dorderex.noos.microsoft.db

import com.dorderex.noos.microsoft.model.CalendarColor
import com.dorderex.noos.microsoft.model.Category
import com.dorderex.noos.ops.SyncData

/**
 * Keeps Graph's calendar colour presets and each category's colour for the account.
 */
interface ColorDb {

    fun setCalendarColors(data: SyncData, colors: List<CalendarColor>)

    fun setCategoryColors(data: SyncData, category: Category)
}
