/*
 * Exposes the current row of an events cursor as an AndroidEvent, reading each column at access
 * time. A value is therefore valid only while the cursor is open and still on that row.
 */
package com.dorderex.noos.android.db

import android.database.Cursor

/**
 * Reads the cursor's current row in the column order of RealAndroidEventDb.PROJECTION.
 */
class RealAndroidEvent(private val cursor: Cursor) : AndroidEvent {
    override val localId: Long get() = cursor.getLong(0)
    /**
     * An empty sync id reads as null, so rows stored with '' and rows with no sync id look alike.
     */
    override val syncId: String? get() = cursor.getString(1)?.takeIf { it.isNotEmpty() }
    override val dtstart: Long get() = cursor.getLong(2)
    /**
     * Nullable longs go through long(), which checks isNull first because getLong cannot report a
     * null column.
     */
    override val dtend: Long? get() = long(3)
    override val duration: String? get() = cursor.getString(4)
    override val rdate: String? get() = cursor.getString(5)
    override val rrule: String? get() = cursor.getString(6)
    override val exdate: String? get() = cursor.getString(7)
    override val exrule: String? get() = cursor.getString(8)
    override val allDay: Boolean get() = getBoolean(cursor, 9)
    override val originalSyncId: String? get() = cursor.getString(10)
    override val originalInstanceTime: Long? get() = long(11)
    override val originalAllDay: Boolean? get() = if (cursor.isNull(12)) null else getBoolean(cursor, 12)
    override val timezone: String get() = cursor.getString(13) ?: "UTC"
    override val endTimezone: String? get() = cursor.getString(14)
    override val title: String? get() = cursor.getString(15)
    override val location: String? get() = cursor.getString(16)
    override val description: String? get() = cursor.getString(17)
    /**
     * Read as a Long so that a null column stays null before it is narrowed to Int.
     */
    override val color: Int? get() = long(18)?.toInt()
    override val colorKey: String? get() = cursor.getString(19)
    override val status: AndroidEvent.Status get() = AndroidEvent.Status.from(cursor.getInt(20))
    override val accessLevel: AndroidEvent.AccessLevel get() = AndroidEvent.AccessLevel.from(cursor.getInt(21))
    override val availability: AndroidEvent.Availability get() = AndroidEvent.Availability.from(cursor.getInt(22))
    override val guestsCanInviteOthers: Boolean get() = getBoolean(cursor, 23)
    override val guestsCanModify: Boolean get() = getBoolean(cursor, 24)
    override val guestsCanSeeGuests: Boolean get() = getBoolean(cursor, 25)
    override val syncData2: String? get() = cursor.getString(26)
    override val syncData3: String? get() = cursor.getString(27)
    /**
     * Reads index 26, the same sync_data2 column as syncData2, which holds the server's version
     * tag.
     */
    override val eventChangeKey: String? get() = cursor.getString(26)

    private fun long(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
}
