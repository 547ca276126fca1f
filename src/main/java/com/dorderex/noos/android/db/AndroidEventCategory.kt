package com.dorderex.noos.android.db

/**
 * One category given to an event: its row id and the category's name.
 */
interface AndroidEventCategory {
    val id: Long
    val category: String
}
