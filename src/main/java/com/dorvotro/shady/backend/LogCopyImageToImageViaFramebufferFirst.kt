/*
 * Sends one message to every logger of the log argument while the mutex is held.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.BasePrint
import com.dorvotro.print.LogLevel
import kotlinx.coroutines.sync.withLock

/**
 * With an empty loggers collection, the lock is still taken and released, but nothing is logged.
 */
internal suspend fun BasePrint.logCopyImageToImageViaFramebufferFirst(
    log: BasePrint,
    level: LogLevel,
    tag: String,
    message: String,
    throwable: Throwable? = null,
) = mutex.withLock { log.loggers.forEach { it.log(level, tag, message, throwable) } }
