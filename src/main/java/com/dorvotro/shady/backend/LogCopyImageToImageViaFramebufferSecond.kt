/*
 * Holds the mutex while it forwards a level, tag, message and optional throwable to each logger.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.BasePrint
import com.dorvotro.print.LogLevel
import kotlinx.coroutines.sync.withLock

/**
 * The loggers are read from the log argument, while the receiver only provides the call scope.
 */
internal suspend fun BasePrint.logCopyImageToImageViaFramebufferSecond(
    log: BasePrint,
    level: LogLevel,
    tag: String,
    message: String,
    throwable: Throwable? = null,
) = mutex.withLock { log.loggers.forEach { it.log(level, tag, message, throwable) } }
