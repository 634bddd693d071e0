/*
 * Sends one log entry to every logger of a BasePrint while holding a coroutine mutex.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.BasePrint
import com.dorvotro.print.LogLevel
import kotlinx.coroutines.sync.withLock

/**
 * The loggers come from the log argument, not from the receiver.
 */
internal suspend fun BasePrint.logBeginComputePass(
    log: BasePrint,
    level: LogLevel,
    tag: String,
    message: String,
    throwable: Throwable? = null,
) = mutex.withLock { log.loggers.forEach { it.log(level, tag, message, throwable) } }
