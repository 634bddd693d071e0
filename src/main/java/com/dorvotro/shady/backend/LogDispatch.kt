/*
 * Sends one log entry to each logger while holding a coroutine mutex, so entries are written one
 * after another.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.BasePrint
import com.dorvotro.print.LogLevel
import kotlinx.coroutines.sync.withLock

/**
 * The throwable defaults to null, and the whole loop runs inside withLock.
 */
internal suspend fun BasePrint.logDispatch(
    log: BasePrint,
    level: LogLevel,
    tag: String,
    message: String,
    throwable: Throwable? = null,
) = mutex.withLock { log.loggers.forEach { it.log(level, tag, message, throwable) } }
