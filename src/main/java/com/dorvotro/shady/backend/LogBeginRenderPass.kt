/*
 * Passes a single message to each logger in turn, with the mutex held for the whole loop.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.BasePrint
import com.dorvotro.print.LogLevel
import kotlinx.coroutines.sync.withLock

/**
 * The throwable defaults to null and is passed to every logger unchanged.
 */
internal suspend fun BasePrint.logBeginRenderPass(
    log: BasePrint,
    level: LogLevel,
    tag: String,
    message: String,
    throwable: Throwable? = null,
) = mutex.withLock { log.loggers.forEach { it.log(level, tag, message, throwable) } }
