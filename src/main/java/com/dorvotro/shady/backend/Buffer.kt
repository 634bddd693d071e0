/*
 * Wraps one OpenGL buffer object and its lifetime. `create` picks a binding target from the usage
 * flags, generates a name and allocates `info.size` bytes of storage, then copies the size into
 * `handle`. `write` uploads bytes directly, while `map` exposes a range as a `NativeBuffer` kept
 * in `mapped` until `unmap` or `destroy` releases it. The `writeMapped` and `readMapped`
 * extensions copy through that mapping, so they do nothing unless `map` succeeded first. After
 * each group of GL calls, when validation is on, every pending GL error is drained and logged.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import com.dorvotro.std.memory.MemoryLayout
import com.dorvotro.std.memory.NativeBuffer
import org.lwjgl.opengl.GL40.*

open class Buffer(context: RenderContext, val info: BufferInfo, val memoryLayout: MemoryLayout) :
    Resource {
    companion object {
        private const val TAG = "GLBuffer"
    }

    // The handle carries this buffer's GL name, target and size, plus a back-reference to the
    // owning `Buffer`; an id of 0 means not created or already destroyed, and every method checks
    // that before touching GL.
    val handle = BufferHandle().apply {
        instance = this@Buffer
    }
    // Non-null only between a successful `map` and the next `unmap` or `destroy`; the mapped-copy
    // extensions read it and do nothing while it is null.
    var mapped: NativeBuffer? = null

    // Built from the context's debug flag; its `enabled` value gates each error-draining loop
    // below, so non-debug runs skip all `glGetError` calls.
    private val validation = GLValidation(TAG, context.info.isDebug)

    suspend override fun create() {
        // this buffer was already created
        if (handle.id != 0) return

        // The first matching flag wins, in this order. For example, usages containing both
        // VERTEX_BUFFER and UNIFORM_BUFFER give GL_ARRAY_BUFFER, and the texel flags are only
        // reached when none of the earlier flags is set.
        handle.target = when {
            info.usages and BufferUsage.VERTEX_BUFFER.rawValue != 0 -> GL_ARRAY_BUFFER
            info.usages and BufferUsage.INDEX_BUFFER.rawValue != 0 -> GL_ELEMENT_ARRAY_BUFFER
            info.usages and BufferUsage.UNIFORM_BUFFER.rawValue != 0 -> GL_UNIFORM_BUFFER
            info.usages and BufferUsage.INDIRECT_BUFFER.rawValue != 0 -> GL_DRAW_INDIRECT_BUFFER
            info.usages and BufferUsage.COPY_SRC.rawValue != 0 -> GL_COPY_READ_BUFFER
            info.usages and BufferUsage.COPY_DST.rawValue != 0 -> GL_COPY_WRITE_BUFFER
            info.usages and BufferUsage.UNIFORM_TEXEL.rawValue != 0 || info.usages and BufferUsage.STORAGE_TEXEL.rawValue != 0 -> GL_TEXTURE_BUFFER
            else -> {
                // With no recognised flag, the method logs and returns before a GL name is
                // generated, so `handle.id` stays 0 and later `map`/`write` calls return early.
                Print.e(
                    TAG
                ) {
                    "Unsupported usages flags for buffer = ${
                        info.usages
                    }"
                }
                return
            }
        }

        // Storing the name before checking errors makes a second `create` call return at the top
        // instead of generating another buffer.
        handle.id = glGenBuffers()

        // error might occurred during the process
        if (validation.enabled) {
            // `glGetError` reports one recorded error per call, so it is called repeatedly until
            // GL_NO_ERROR to clear every flag and log each one separately.
            var error = glGetError()

            while (error != GL_NO_ERROR) {
                val errorString = when (error) {
                    GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(
                    TAG,
                    RuntimeException("OpenGL error: $errorString (0x${error.toString(16)})")
                ) { "" }
                error = glGetError()
            }
        }

        // GL never hands out 0 as a buffer name, so this stops storage allocation when generation
        // produced no usable buffer.
        if (handle.id == 0) return

        // This is only a usage hint to the driver; HOST memory gets the dynamic hint and
        // DEVICE_LOCAL the static one.
        val usage = when (info.memoryType) {
            MemoryType.HOST -> GL_DYNAMIC_DRAW // buffer will be modified often on the host
            MemoryType.DEVICE_LOCAL -> GL_STATIC_DRAW // data is set once and rarely changed
        }

        // Binds the buffer, allocates uninitialised storage of `info.size` bytes with no source
        // data, then unbinds so the target is not left pointing at this buffer.
        glBindBuffer(handle.target, handle.id)
        glBufferData(handle.target, info.size.toLong(), usage)
        glBindBuffer(handle.target, 0)

        // error might occurred during the process
        if (validation.enabled) {
            var error = glGetError()

            while (error != GL_NO_ERROR) {
                val errorString = when (error) {
                    GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(
                    TAG,
                    RuntimeException("OpenGL error: $errorString (0x${error.toString(16)})")
                ) { "" }
                error = glGetError()
            }
        }

        // Runs only once storage exists, so `handle.size` stays unset whenever `create` returned
        // early.
        flushInfo()
    }

    // Acts only for a named, created buffer, and the body currently does nothing.
    private fun setDebugName() {
        if (info.name.isNotEmpty() && handle.id != 0) {
            // TODO: check to see if the device supports GL extension: GL_KHR_DEBUG
            // then set the label
        }
    }

    override suspend fun destroy() {
        // is this buffer was even created
        if (handle.id != 0) {
            // unmap before deleting
            mapped?.also {
                glBindBuffer(handle.target, handle.id)
                glUnmapBuffer(handle.target)
                glBindBuffer(handle.target, 0)

                mapped = null
            }

            glDeleteBuffers(handle.id)

            // Zeroing id and target lets `create` run again, turns `map`/`write` into no-ops, and
            // makes a repeated `destroy` skip the GL deletion.
            handle.id = 0
            handle.target = 0
        }

        // Errors are drained even when nothing was deleted, which also clears flags left by
        // earlier unrelated GL calls.
        if (validation.enabled) {
            var error = glGetError()

            while (error != GL_NO_ERROR) {
                val errorString = when (error) {
                    GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(
                    TAG,
                    RuntimeException("OpenGL error: $errorString (0x${error.toString(16)})")
                ) { "" }
                error = glGetError()
            }
        }
    }

    fun flushInfo() {
        handle.size = info.size

        setDebugName()
    }

    // Returns null when the buffer was never created, lacks both MAP_READ and MAP_WRITE, or GL
    // fails to map. If a mapping already exists, it is returned unchanged whatever offset and size
    // are requested.
    suspend fun map(offset: Int, size: Int): NativeBuffer? {
        if (handle.id == 0) return null

        // It might have been mapped before
        if (mapped == null) {
            // if no read flag and write flag was set
            if (info.usages and (BufferUsage.MAP_READ.rawValue or BufferUsage.MAP_WRITE.rawValue) == 0) {
                Print.e(TAG) { "Attempting to map buffer without MAP_READ/MAP_WRITE usage" }
                return null
            }

            // Access bits mirror the usage flags. For example, MAP_READ alone gives
            // GL_MAP_READ_BIT, and MAP_READ plus MAP_WRITE gives both bits.
            var access = 0
            if (info.usages and BufferUsage.MAP_READ.rawValue != 0) access =
                access or GL_MAP_READ_BIT
            if (info.usages and BufferUsage.MAP_WRITE.rawValue != 0) access =
                access or GL_MAP_WRITE_BIT

            glBindBuffer(handle.target, handle.id)
            val mapBuffer = glMapBufferRange(handle.target, offset.toLong(), size.toLong(), access)

            // if data wasn't mapped correctly
            if (mapBuffer == null) {
                // On failure the target is unbound and `mapped` stays null, so a later call can
                // retry.
                glBindBuffer(handle.target, 0)
                return null
            }

            // keep track of mapped data
            mapped = NativeBuffer(size).apply {
                buffer = mapBuffer
            }

            if (validation.enabled) {
                var error = glGetError()

                while (error != GL_NO_ERROR) {
                    val errorString = when (error) {
                        GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                        GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                        GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                        GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                        GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                        GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                        GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                        else -> "UNKNOWN"
                    }
                    Print.e(
                        TAG,
                        RuntimeException("OpenGL error: $errorString (0x${error.toString(16)})")
                    ) { "" }
                    error = glGetError()
                }
            }
        }

        return mapped
    }

    // Does nothing to GL when nothing is mapped, but still drains pending errors when validation
    // is on.
    suspend fun unmap() {
        mapped?.also {
            glBindBuffer(handle.target, handle.id)
            glUnmapBuffer(handle.target)
            glBindBuffer(handle.target, 0)

            mapped = null
        }

        if (validation.enabled) {
            var error = glGetError()

            while (error != GL_NO_ERROR) {
                val errorString = when (error) {
                    GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(
                    TAG,
                    RuntimeException("OpenGL error: $errorString (0x${error.toString(16)})")
                ) { "" }
                error = glGetError()
            }
        }
    }

    // Uploads `size` bytes read from `data.address` into the buffer starting at byte `offset`. By
    // default this is the whole of `data.limit` at offset 0, and it silently does nothing when
    // `data` has no backing buffer or this buffer was never created.
    suspend fun write(data: NativeBuffer, offset: Int = 0, size: Int = data.limit) {
        if (data.buffer == null) {
            return
        }

        if (handle.id == 0) {
            return
        }

        glBindBuffer(handle.target, handle.id)
        nglBufferSubData(handle.target, offset.toLong(), size.toLong(), data.address)
        glBindBuffer(handle.target, 0)

        if (validation.enabled) {
            var error = glGetError()

            while (error != GL_NO_ERROR) {
                val errorString = when (error) {
                    GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                    GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                    GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                    GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                    GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                    GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                    GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                    else -> "UNKNOWN"
                }
                Print.e(
                    TAG,
                    RuntimeException("OpenGL error: $errorString (0x${error.toString(16)})")
                ) { "" }
                error = glGetError()
            }
        }
    }

    // Defers entirely to the `Resource` default; nothing GL-specific is redone here.
    suspend override fun reload() {
        super.reload()
    }
}

/**
 * Maps the whole allocation, from byte 0 to `info.size`.
 */
suspend fun Buffer.map() = map(0, info.size)

fun Buffer.writeMapped(
    frame: Int,
    data: NativeBuffer,
    srcOffset: Int = 0,
    destOffset: Int = 0,
    size: Int = data.limit,
) {
    // Copies only between matching memory layouts; on a mismatch it logs under the buffer's name
    // and copies nothing.
    if (memoryLayout != data.memoryLayout) {
        Print.e(tag = info.name) {
            "writeMapped: Expected $memoryLayout Actual ${data.memoryLayout}"
        }
        return
    }
    // Copies from the caller's data into the mapped region and does nothing when the buffer is not
    // mapped.
    mapped?.let { data.copyTo(it, srcOffset, destOffset, size) }
}

fun Buffer.readMapped(
    frame: Int,
    data: NativeBuffer,
    srcOffset: Int = 0,
    destOffset: Int = 0,
    size: Int = data.limit,
) {
    if (memoryLayout != data.memoryLayout) {
        Print.e(tag = info.name) {
            "readMapped: Expected $memoryLayout Actual ${data.memoryLayout}"
        }
        return
    }
    // This is the opposite direction from `writeMapped`: bytes go from the mapped region into
    // `data`, under the same layout check and the same no-op when unmapped.
    mapped?.copyTo(data, srcOffset, destOffset, size)
}
