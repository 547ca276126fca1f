/*
 * Writes Microsoft calendar and category colors into the Android color store for the account held
 * in the sync data. Hex strings become ARGB ints through asColor, and a color with no hex is
 * stored as 0.
 */
package com.dorderex.noos.android.microsoft.db

import android.os.RemoteException
import com.dorderex.noos.android.db.AndroidColorDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.android.google.db.asColor
import com.dorderex.noos.microsoft.db.ColorDb
import com.dorderex.noos.microsoft.model.CalendarColor
import com.dorderex.noos.microsoft.model.Category
import com.dorderex.noos.ops.SyncData

/**
 * Implements ColorDb functions using Microsoft-specific interacitons with Android db.
 */
class ColorDbForAndroid(
        private val colorDb: AndroidColorDb
) : ColorDb {

    @Throws(RemoteException::class)
    override fun setCalendarColors(data: SyncData, colors: List<CalendarColor>) {
        val account = data.account
        for (color in colors) {
            colorDb.putCalendarColor(
                    account,
                    colorKey = color.name,
                    color = color.hex?.asColor() ?: 0
            )
        }
    }

    @Throws(RemoteException::class)
    override fun setCategoryColors(data: SyncData, category: Category) {
        // Each category gets its own event color key built from its id, so id 5 gives
        // "category_5".
        val colorKey = "category_${category.id}"
        val account = data.account
        val colorValue = category.color.hex?.asColor() ?: 0
        colorDb.putEventColor(account, colorKey, colorValue)
    }

}
