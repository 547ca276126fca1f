/*
 * Stores and reads the account's colour table by colour type and key. The public calendar and
 * event methods are thin wrappers that pass Colors.TYPE_CALENDAR or Colors.TYPE_EVENT to three
 * private helpers. put upserts one colour, get reads one back, and deleteExcept prunes the keys a
 * sync no longer sends.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.provider.CalendarContract.Colors

/**
 * AndroidColorDb over CalendarContract.Colors: calendar colours are color_type 0, event colours 1,
 * each keyed by its color_index within the account.
 */
internal class RealAndroidColorDb(private val client: ContentProviderClient) : AndroidColorDb {

    /**
     * Updates first and inserts only when no row matched, so two puts with the same type and key
     * leave one row. Type and key are added only for the insert, because the update's selection
     * already fixes them.
     */
    private fun put(account: Account, type: Int, colorKey: String, color: Int, data: String?) {
        val values = ContentValues().apply {
            put(Colors.COLOR, color)
            put(Colors.DATA, data)
        }
        val uri = Colors.CONTENT_URI.forSync(account)
        val args = arrayOf(type.toString(), colorKey)
        if (client.update(uri, values, SELECTION_KEY, args) == 0) {
            values.put(Colors.COLOR_TYPE, type)
            values.put(Colors.COLOR_KEY, colorKey)
            client.insert(uri, values)
        }
    }

    /**
     * A null cursor or no matching row gives null; when several rows match, the first row's colour
     * is returned.
     */
    private fun get(account: Account, type: Int, colorKey: String): Int? =
        client.query(Colors.CONTENT_URI.forSync(account), arrayOf(Colors.COLOR), SELECTION_KEY,
            arrayOf(type.toString(), colorKey), null)?.use {
            if (it.moveToFirst()) it.getInt(0) else null
        }

    private fun deleteExcept(account: Account, type: Int, colorKeys: List<String>) {
        // E.g. TYPE_EVENT with keys ["1","2"] gives "COLOR_TYPE = ? AND COLOR_KEY NOT IN (?,?)",
        // with the type first in the args to match the placeholder order.
        client.delete(Colors.CONTENT_URI.forSync(account),
            buildNotInSelection("${Colors.COLOR_TYPE} = ? AND ${Colors.COLOR_KEY} NOT IN (", colorKeys.size),
            arrayOf(type.toString()) + colorKeys)
    }

    override fun putCalendarColor(account: Account, colorKey: String, color: Int, data: String?) =
        put(account, Colors.TYPE_CALENDAR, colorKey, color, data)

    override fun getCalendarColorValue(account: Account, colorKey: String) = get(account, Colors.TYPE_CALENDAR, colorKey)

    override fun deleteCalendarColorsExcept(account: Account, colorKeys: List<String>) =
        deleteExcept(account, Colors.TYPE_CALENDAR, colorKeys)

    override fun putEventColor(account: Account, colorKey: String, color: Int, data: String?) =
        put(account, Colors.TYPE_EVENT, colorKey, color, data)

    override fun getEventColorValue(account: Account, colorKey: String) = get(account, Colors.TYPE_EVENT, colorKey)

    override fun deleteEventColorsExcept(account: Account, colorKeys: List<String>) =
        deleteExcept(account, Colors.TYPE_EVENT, colorKeys)

    companion object {
        // Takes the type, then the key, the same order in which put and get build their args.
        private val SELECTION_KEY = "${Colors.COLOR_TYPE} = ? AND ${Colors.COLOR_KEY} = ?"
    }
}
