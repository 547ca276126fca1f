/*
 * Exposes attachment fields by fixed column position in a Cursor. Each getter reads the cursor's
 * current row when it is called, so moving the cursor changes every value returned. Column 2 is
 * never read.
 */
package com.dorderex.noos.android.db

import android.database.Cursor
import com.dorderex.noos.android.db.AndroidAttachment.AttachmentProvider

class RealAndroidAttachment(private val cursor: Cursor) : AndroidAttachment {
    override fun getSyncId(): String = cursor.getString(0)
    override fun getLocalId(): Long = cursor.getLong(1)
    override fun getName(): String = cursor.getString(3)
    override fun getMimeType(): String? = cursor.getString(4)
    override fun isFolder(): Boolean = getBoolean(cursor, 5)
    override fun getProvider(): AttachmentProvider = AttachmentProvider.from(cursor.getString(6))
    override fun getSourceUrl(): String = cursor.getString(7)
    override fun getThumbnailUrl(): String? = cursor.getString(8)
}
