package com.dorderex.noos.android.db.other

import android.accounts.Account

/**
 * Looks up an account's categories.
 */
interface AndroidCategoryDb {

    /** The mapped category of that name, or null when the account has none. */
    fun <T> getCategoryByName(account: Account, name: String, mapper: (AndroidCategory) -> T): T?
}
