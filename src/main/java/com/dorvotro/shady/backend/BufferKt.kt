package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import com.dorvotro.std.memory.NativeBuffer

/**
 * Maps the whole buffer, from offset 0 to info.size.
 */
suspend fun Buffer.map() = map(0, info.size.toInt())

fun Buffer.writeMapped(
    frame: Int,
    data: NativeBuffer,
    srcOffset: Int = 0,
    destOffset: Int = 0,
    size: Int = data.limit,
) {
    // A layout mismatch only logs and returns, so nothing is copied and the caller gets no error.
    if (memoryLayout != data.memoryLayout) {
        Print.e(tag = info.name) {
            "writeMapped: Expected $memoryLayout Actual ${data.memoryLayout}"
        }
        return
    }
    // If the buffer is not mapped, the write is silently skipped.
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
    mapped?.copyTo(data, srcOffset, destOffset, size)
}
