/*
 * Wraps GL calls so that, when enabled, every queued OpenGL error is logged under a tag after the
 * call runs. Errors are polled only after the block, so flags left by earlier unchecked calls are
 * reported here too.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import org.lwjgl.opengl.GL40

class GLValidation(val tag: String, val enabled: Boolean) {
    /**
     * Being inline, the block's result passes straight back to the caller.
     */
    inline fun <T> check(block: () -> T): T {
        val result = block()
        // The block always runs; disabling skips only the error polling.
        if (!enabled) return result

        // Drain every pending GL error flag, logging each one
        var err = GL40.glGetError()
        while (err != GL40.GL_NO_ERROR) {
            val errStr = when(err) {
                GL40.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                GL40.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                GL40.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                GL40.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                GL40.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                GL40.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                GL40.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                else -> "UNKNOWN"
            }
            // Errors are logged rather than thrown, so draining continues and the result is still
            // returned.
            Print.e(tag = tag, exception = RuntimeException("OpenGL error: $errStr (0x${err.toString(16)})"))
            err = GL40.glGetError()
        }
        return result
    }
}
