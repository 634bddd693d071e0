package com.dorvotro.shady.core

import com.dorvotro.print.getCurrentTimeMillis
import kotlinx.coroutines.runBlocking

fun ShadyApp.runLoop(dt: Double) {
    // Blocks the calling thread until the loop ends.
    runBlocking {
        var newDt = dt
        // A failure of update() stops the loop, and is thrown again once cleanup has run.
        var failure: Throwable? = null
        while (isRunning && !window.isClosed) {
            try {
                update(newDt)
            } catch (e: Throwable) {
                failure = e
                finish()
            } finally {
                // Check state again — update() may have stopped the app or closed the window.
                if (!isRunning || window.isClosed) break

                // Frame time in seconds; zero on the first frame.
                val nowTime = getCurrentTimeMillis()
                // Milliseconds to seconds: prevTime 1000, now 1016 gives 0.016.
                newDt = if (prevTime == 0.0) 0.0 else (nowTime - prevTime) / 1000.0
                prevTime = nowTime
            }
        }
        // Cleanup finishes before finished is set, so waiters see completion only afterwards.
        destroy()
        window.finished.value = true // Signal that rendering is done
        failure?.let { throw it }
    }
}
