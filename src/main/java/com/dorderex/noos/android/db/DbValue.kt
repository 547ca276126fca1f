package com.dorderex.noos.android.db

/**
 * An enum stored in a provider column: toValue() gives the stored value (an Int code, or a String
 * for attachment providers).
 */
interface DbValue {
    fun toValue(): Any
}
