/*
 * Builds and owns one OpenGL pipeline: a linked shader program plus a vertex array object that
 * records the vertex attribute layout and index buffer taken from info. create makes each object
 * only while its name in handle is 0, linking the program first and then filling the VAO. destroy
 * deletes both and resets their names to 0, so the pair can be created again. flushInfo reapplies
 * the buffer layout to an existing VAO. After each stage, when validation is enabled, every
 * pending GL error flag is read and logged.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import org.lwjgl.opengl.GL40

/**
 * Constructed only inside the module; context is read once, to decide whether GL error checks run.
 */
class RenderPipeline internal constructor(
    context: RenderContext,
    val info: RenderPipelineInfo
) : Resource {

    companion object {
        private const val TAG = "RenderPipeline"
    }

    /**
     * Holds the GL program and VAO names; 0 in either field means that object does not exist yet,
     * and every method here tests for that before acting on it.
     */
    val handle = RenderPipelineHandle()
    private val validation = GLValidation(TAG, context.info.isDebug)

    override suspend fun create() {
        // Guarding on 0 makes create repeatable: an object that already exists is kept, and one
        // whose creation failed earlier is tried again.
        if (handle.program == 0) {
            handle.program = GL40.glCreateProgram()
            if (handle.program == 0) {
                return
            }

            setProgramDebugName()

            // Null shaders and shader ids of 0 are skipped, so a pipeline may link with any subset
            // of the three stages.
            info.vertexShader?.id?.let { if (it != 0) GL40.glAttachShader(handle.program, it) }
            info.fragmentShader?.id?.let { if (it != 0) GL40.glAttachShader(handle.program, it) }
            info.geometryShader?.id?.let { if (it != 0) GL40.glAttachShader(handle.program, it) }

            GL40.glLinkProgram(handle.program)
            // The info log is read before the program is deleted, since it belongs to the program
            // object; resetting the name to 0 lets a later create retry, and returning here also
            // skips VAO creation.
            if (GL40.glGetProgrami(handle.program, GL40.GL_LINK_STATUS) == GL40.GL_FALSE) {
                val log = GL40.glGetProgramInfoLog(handle.program)
                GL40.glDeleteProgram(handle.program)
                handle.program = 0
                Print.e(TAG) { "Failed to link OpenGL shader program\n$log" }
                return
            }

            // A linked program keeps its compiled stages, so the shaders are detached right after
            // linking and can then be deleted on their own.
            detachShaders()

            if (validation.enabled) {
                // glGetError returns one flag per call, so the loop keeps reading until
                // GL_NO_ERROR; for example, code 0x502 is logged as GL_INVALID_OPERATION (0x502).
                var error = GL40.glGetError()
                while (error != GL40.GL_NO_ERROR) {
                    val errName = when (error) {
                        GL40.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                        GL40.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                        GL40.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                        GL40.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                        GL40.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                        GL40.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                        GL40.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                        else -> "UNKNOWN"
                    }
                    Print.e(validation.tag, RuntimeException("OpenGL error: $errName (0x${error.toString(16)})")) { "" }
                    error = GL40.glGetError()
                }
            }
        }

        if (handle.vao == 0) {
            handle.vao = GL40.glGenVertexArrays()
            if (handle.vao == 0) {
                return
            }

            setVaoDebugName()

            // Vertex attributes are recorded first, then the index buffer; both calls bind this
            // VAO themselves.
            initVertexBuffer()
            initIndexBuffer()

            // Unbinding the VAO keeps later buffer binds elsewhere from changing the layout just
            // recorded in it.
            GL40.glBindVertexArray(0)

            if (validation.enabled) {
                var error = GL40.glGetError()
                while (error != GL40.GL_NO_ERROR) {
                    val errName = when (error) {
                        GL40.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                        GL40.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                        GL40.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                        GL40.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                        GL40.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                        GL40.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                        GL40.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                        else -> "UNKNOWN"
                    }
                    Print.e(validation.tag, RuntimeException("OpenGL error: $errName (0x${error.toString(16)})")) { "" }
                    error = GL40.glGetError()
                }
            }
        }
    }

    private fun detachShaders() {
        info.vertexShader?.id?.let { if (it != 0) GL40.glDetachShader(handle.program, it) }
        info.fragmentShader?.id?.let { if (it != 0) GL40.glDetachShader(handle.program, it) }
        info.geometryShader?.id?.let { if (it != 0) GL40.glDetachShader(handle.program, it) }

        if (validation.enabled) {
            var error = GL40.glGetError()
            while (error != GL40.GL_NO_ERROR) {
                val errName = when (error) {
                    GL40.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL40.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL40.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL40.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL40.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL40.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL40.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(validation.tag, RuntimeException("OpenGL error: $errName (0x${error.toString(16)})")) { "" }
                error = GL40.glGetError()
            }
        }
    }

    private fun initVertexBuffer() {
        // Only a buffer whose instance is a VertexBuffer with a nonzero id is used; otherwise the
        // VAO is left without attributes.
        val vbo = info.vertexBuffer?.instance as? VertexBuffer ?: return
        if (vbo.handle.id == 0) {
            return
        }

        // Attributes are interleaved in one buffer, so the stride is the whole vertex size and
        // each offset is the sum of the sizes before it; attributes of 12 and 8 bytes give stride
        // 20 and offsets 0 and 12.
        val size = vbo.vertexInfo.attributes.sizeInBytes
        GL40.glBindVertexArray(handle.vao)
        GL40.glBindBuffer(GL40.GL_ARRAY_BUFFER, vbo.handle.id)
        var offset = 0
        for (attribute in vbo.vertexInfo.attributes) {
            GL40.glVertexAttribPointer(
                attribute.location,
                attribute.type.rawValue,
                attribute.format.rawValue,
                false,
                size,
                offset.toLong()
            )
            GL40.glEnableVertexAttribArray(attribute.location)
            // Divisor 1 advances the attribute once per instance, divisor 0 once per vertex.
            GL40.glVertexAttribDivisor(attribute.location, if (info.instanced) 1 else 0)
            offset += attribute.sizeInBytes
        }

        // The VAO has already captured the buffer for each attribute pointer, so unbinding
        // GL_ARRAY_BUFFER does not change it.
        GL40.glBindBuffer(GL40.GL_ARRAY_BUFFER, 0)
    }

    private fun initIndexBuffer() {
        val ibo = info.indexBuffer ?: return
        if (ibo.id == 0) {
            return
        }

        // The element buffer binding is stored in the currently bound VAO, so this buffer stays
        // bound and is not cleared here; the caller unbinds the VAO afterwards.
        GL40.glBindVertexArray(handle.vao)
        GL40.glBindBuffer(GL40.GL_ELEMENT_ARRAY_BUFFER, ibo.id)
    }

    override suspend fun destroy() {
        // Each object is deleted only if it exists, and its name is then reset to 0, so a second
        // destroy does nothing and create can rebuild both.
        if (handle.vao != 0) {
            GL40.glDeleteVertexArrays(handle.vao)
            handle.vao = 0
        }

        if (handle.program != 0) {
            GL40.glDeleteProgram(handle.program)
            handle.program = 0
        }

        if (validation.enabled) {
            var error = GL40.glGetError()
            while (error != GL40.GL_NO_ERROR) {
                val errName = when (error) {
                    GL40.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL40.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL40.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL40.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL40.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL40.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL40.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(validation.tag, RuntimeException("OpenGL error: $errName (0x${error.toString(16)})")) { "" }
                error = GL40.glGetError()
            }
        }
    }

    /**
     * Reapplies info to objects that already exist without creating or relinking them: shaders are
     * not attached again, but the VAO's attribute layout and index buffer are set anew from the
     * current buffers.
     */
    fun flushInfo() {
        if (handle.program != 0) {
            setProgramDebugName()
        }

        if (handle.vao != 0) {
            setVaoDebugName()
            initVertexBuffer()
            initIndexBuffer()

            GL40.glBindVertexArray(0)
        }

        if (validation.enabled) {
            var error = GL40.glGetError()
            while (error != GL40.GL_NO_ERROR) {
                val errName = when (error) {
                    GL40.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL40.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL40.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL40.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL40.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL40.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL40.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(validation.tag, RuntimeException("OpenGL error: $errName (0x${error.toString(16)})")) { "" }
                error = GL40.glGetError()
            }
        }
    }


    // Debug labels are not applied yet; the checks have no effect.
    private fun setProgramDebugName() {
        if (handle.program != 0 && info.name.isNotEmpty()) {
        }
    }

    private fun setVaoDebugName() {
        if (handle.vao != 0 && info.name.isNotEmpty()) {
        }
    }

}
