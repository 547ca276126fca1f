package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.other.AndroidCategory
import com.dorderex.noos.microsoft.model.CategoryColor
import com.dorderex.noos.microsoft.model.CategoryInsert
import com.dorderex.noos.microsoft.model.CategoryUpdate

/**
 * Returns a POJO to insert this record.
 *
 * POJOs:
 *
 * - [CategoryUpdate]:
 * Use this to update an existing record.
 *
 * - [CategoryInsert]:
 * Use this to insert a new record.
 *
 */
internal fun AndroidCategory.toInsert() = CategoryInsert(
        localId = localId,
        displayName = name,
        color = CategoryColor.valueOf(colorKey)
)

/**
 * Returns a POJO to update this record.
 *
 * POJOs:
 *
 * - [CategoryUpdate]:
 * Use this to update an existing record.
 *
 * - [CategoryInsert]:
 * Use this to insert a new record.
 *
 */
internal fun AndroidCategory.toUpdate(): CategoryUpdate = CategoryUpdate(syncId!!).apply {
    // The update carries only the color, and colorKey must name a CategoryColor exactly. syncId!!
    // throws for a category that was never synced.
    color(CategoryColor.valueOf(colorKey))
}
