// Stand-in for the maker's com.dorvotro.print library, which is not served: a small logger
// with only the members that Shady calls. Messages go to standard error through the loggers.
package com.dorvotro.print

import kotlinx.coroutines.sync.Mutex

enum class LogLevel { WARNING, ERROR }

fun interface Logger {
    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?)
}

/** Wall-clock time in milliseconds, as a Double. */
fun getCurrentTimeMillis(): Double = System.nanoTime() / 1_000_000.0

open class BasePrint {
    val mutex = Mutex()

    val loggers: MutableList<Logger> = mutableListOf(Logger { level, tag, message, throwable ->
        System.err.println("$level/$tag: $message")
        throwable?.printStackTrace()
    })

    fun e(tag: String, message: String) = log(LogLevel.ERROR, tag, message, null)

    fun e(tag: String, exception: Throwable? = null, message: () -> String = { "" }) =
        log(LogLevel.ERROR, tag, message(), exception)

    fun w(tag: String, message: String) = log(LogLevel.WARNING, tag, message, null)

    private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        synchronized(loggers) { loggers.forEach { it.log(level, tag, message, throwable) } }
    }
}

object Print : BasePrint() {
    /** Runs the program's block with the logger in place. */
    fun install(block: () -> Unit) = block()
}
