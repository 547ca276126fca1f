/*
 * Declares color storage keyed by Account and color key, with two parallel sets of calls for
 * calendars and for events that take identical arguments; each look-up yields a nullable Int.
 */
package com.dorderex.noos.android.db

import android.accounts.Account

interface AndroidColorDb {

    fun putCalendarColor(account: Account, colorKey: String, color: Int, data: String? = null)

    fun getCalendarColorValue(account: Account, colorKey: String): Int?

    fun deleteCalendarColorsExcept(account: Account, colorKeys: List<String>)

    fun putEventColor(account: Account, colorKey: String, color: Int, data: String? = null)

    fun getEventColorValue(account: Account, colorKey: String): Int?

    fun deleteEventColorsExcept(account: Account, colorKeys: List<String>)
}
