// Stand-in for the maker's com.dorvotro.std.memory library, which is not served: only the members
// that Shady calls. Native memory comes from LWJGL's MemoryUtil.
package com.dorvotro.std.memory

import java.nio.ByteBuffer
import org.lwjgl.system.MemoryUtil

/** How the bytes of a buffer are laid out. */
enum class MemoryLayout { KOTLIN, STD140, STD430 }

/**
 * size bytes of zeroed native memory. Setting [buffer] points this at other memory (a mapped GL
 * buffer, say) and frees the memory allocated here.
 */
class NativeBuffer(size: Int, val memoryLayout: MemoryLayout = MemoryLayout.KOTLIN) {
    private var owned: ByteBuffer? = MemoryUtil.memCalloc(size)

    var buffer: ByteBuffer? = owned
        set(value) {
            free()
            field = value
        }

    val address: Long get() = buffer?.let { MemoryUtil.memAddress(it) } ?: 0L

    val limit: Int get() = buffer?.limit() ?: 0

    /** Copies size bytes from srcOffset of this buffer to destOffset of dst. */
    fun copyTo(dst: NativeBuffer, srcOffset: Int, destOffset: Int, size: Int) {
        MemoryUtil.memCopy(address + srcOffset, dst.address + destOffset, size.toLong())
    }

    /** Frees the memory allocated here; a buffer set from outside is left to its owner. */
    fun free() {
        val memory = owned ?: return
        owned = null
        MemoryUtil.memFree(memory)
    }
}
