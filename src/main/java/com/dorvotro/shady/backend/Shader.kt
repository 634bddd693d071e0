/*
 * Compiles one GLSL stage from a source file into a GL shader object, and deletes that object
 * again. create reads the file, creates the shader, then compiles it. If compilation fails, it
 * logs the info log and leaves handle.id at 0. destroy deletes any live id. Other objects read the
 * shader through its handle, so they see 0 until a create succeeds.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import java.io.File
import org.lwjgl.opengl.GL40

class Shader(context: RenderContext, val info: ShaderInfo) : Resource {
    companion object {
        private const val TAG = "GLShader"
    }

    val handle = ShaderHandle()
    private val validation = GLValidation(TAG, context.info.isDebug)

    override suspend fun create() {
        // A non-zero id means the shader was already created, so repeated calls do nothing.
        if (handle.id != 0) return

        // The source is read on every create, so reload picks up an edited file.
        val source = File(info.path).readText()

        validation.check {
            handle.id = GL40.glCreateShader(info.stage.rawValue)
        }
        // When glCreateShader returns 0, there is nothing to compile, so the method stops and the
        // id stays 0.
        if (handle.id == 0) return

        validation.check {
            GL40.glShaderSource(handle.id, source)
            GL40.glCompileShader(handle.id)
        }
        // The log is read before the delete, and the id is reset to 0 so a later create() retries.
        if (GL40.glGetShaderi(handle.id, GL40.GL_COMPILE_STATUS) == GL40.GL_FALSE) {
            val log = GL40.glGetShaderInfoLog(handle.id)
            GL40.glDeleteShader(handle.id)
            handle.id = 0
            Print.e(TAG) { "Failed to compile OpenGL shader ${info.path}\n$log" }
        }
    }

    override suspend fun destroy() {
        validation.check {
            if (handle.id != 0) {
                GL40.glDeleteShader(handle.id)
                // The id is reset so that a following create, as reload makes, builds a new shader
                // instead of returning early.
                handle.id = 0
            }
        }
    }
}
