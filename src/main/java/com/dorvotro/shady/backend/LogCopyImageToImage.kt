/*
 * Delivers one entry to all loggers under a mutex, so callers sharing that lock cannot interleave
 * their entries.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.BasePrint
import com.dorvotro.print.LogLevel
import kotlinx.coroutines.sync.withLock

/**
 * The call suspends rather than blocks while it waits for the lock.
 */
internal suspend fun BasePrint.logCopyImageToImage(
    log: BasePrint,
    level: LogLevel,
    tag: String,
    message: String,
    throwable: Throwable? = null,
) = mutex.withLock { log.loggers.forEach { it.log(level, tag, message, throwable) } }
