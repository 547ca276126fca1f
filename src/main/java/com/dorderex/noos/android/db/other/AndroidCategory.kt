package com.dorderex.noos.android.db.other

/**
 * A category of an account in the tasks provider's categories table.
 */
interface AndroidCategory {
    val localId: Long?
    val name: String
    val syncId: String?
    val color: Int?
}
