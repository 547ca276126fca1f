/*
 * A sealed optional value: a shared None singleton stands for absence, and Some holds any value,
 * null included. get returns Any?, so callers must cast the result, and get throws
 * NoSuchElementException on None.
 */
package com.dorderex.noos.android.db

import java.util.NoSuchElementException

sealed class Optional<out T> {
    abstract fun present(): Boolean
    abstract fun get(): Any?

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <T> empty(): Optional<T> = None as Optional<T>
        fun <T> some(t: T): Optional<T> = Some<T>(t)
    }

    private object None : Optional<Nothing>() {
        override fun present() = false
        override fun get(): Nothing = throw NoSuchElementException("empty")
    }

    private data class Some<T>(private val value: Any?) : Optional<T>() {
        override fun present() = true
        override fun get(): Any? = value
    }
}
