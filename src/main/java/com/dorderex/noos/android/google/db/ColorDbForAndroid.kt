/*
 * Mirrors the remote calendar and event color palettes into the local color store for one account.
 * Each listed color is written by its id first, and only then are stored colors whose ids are
 * absent from the list deleted.
 */
package com.dorderex.noos.android.google.db

import android.os.RemoteException
import com.dorderex.noos.android.db.AndroidColorDb
import com.dorderex.noos.google.db.ColorDb
import com.dorderex.noos.google.model.Color
import com.dorderex.noos.ops.SyncData

class ColorDbForAndroid(private val androidColorDb: AndroidColorDb) : ColorDb {
    @Throws(RemoteException::class)
    override fun setCalendarColors(data: SyncData, colors: List<Color>) {
        val account = data.account()
        for ((id, color) in colors) {
            androidColorDb.putCalendarColor(account, id, color.asColor())
        }
        // The keep-list is built from the same ids just written, so only colors missing from this
        // sync are targeted for removal.
        androidColorDb.deleteCalendarColorsExcept(account, colors.map { it.id })
    }

    @Throws(RemoteException::class)
    override fun setEventColors(data: SyncData, colors: List<Color>) {
        val account = data.account()
        for ((id, color) in colors) {
            androidColorDb.putEventColor(account, id, color.asColor())
        }
        androidColorDb.deleteEventColorsExcept(account, colors.map { it.id })
    }
}
