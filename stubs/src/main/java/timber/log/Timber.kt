// Stand-in for the Timber logging API as this code calls it (Timber.tagged, Tree.isLoggable/rawLog,
// d/i and the debug {} extension); the served Timber releases have another shape. Logs to android.util.Log.
package timber.log

import android.util.Log

/** A logger bound to one tag. */
open class Tree(val tag: String) {
    /** True when a message of [priority] is to be written. */
    open fun isLoggable(priority: Int, tag: String?): Boolean = true

    /** Writes [message] (and [t]) at [priority] under [tag], or this tree's own tag. */
    open fun rawLog(priority: Int, tag: String?, t: Throwable?, message: String) {
        val text = if (t == null) message else message + "\n" + Log.getStackTraceString(t)
        Log.println(priority, tag ?: this.tag, text)
    }

    fun d(message: String) = log(Log.DEBUG, null, message)

    fun d(t: Throwable?, message: String) = log(Log.DEBUG, t, message)

    fun d(t: Throwable? = null, message: () -> String) {
        if (isLoggable(Log.DEBUG, null)) rawLog(Log.DEBUG, null, t, message())
    }

    fun i(message: String) = log(Log.INFO, null, message)

    private fun log(priority: Int, t: Throwable?, message: String) {
        if (isLoggable(priority, null)) rawLog(priority, null, t, message)
    }
}

/** Logs at debug level; the message is built only when it is written. */
inline fun Tree.debug(t: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.DEBUG, null)) rawLog(Log.DEBUG, null, t, message())
}

object Timber {
    /** A tree that writes under [tag]. */
    @JvmStatic
    fun tagged(tag: String): Tree = Tree(tag)
}
