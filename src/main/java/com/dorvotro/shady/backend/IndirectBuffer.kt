/*
 * Defines a buffer type for indirect commands, built on Buffer with fixed settings.
 */
package com.dorvotro.shady.backend

import com.dorvotro.std.memory.MemoryLayout

/**
 * sizeBytes goes straight into the buffer size; the usage flags are ORed together so the buffer
 * can also take copies, and host memory stays unmapped.
 */
class IndirectBuffer(
    context: RenderContext,
    name: String,
    sizeBytes: Int
) : Buffer(
    context,
    BufferInfo(
        name = name,
        memoryType = MemoryType.HOST,
        usages = BufferUsage.INDIRECT_BUFFER.rawValue or BufferUsage.COPY_DST.rawValue,
        shouldMapHostMemory = false,
        size = sizeBytes, // TODO: Figure out num bytes for size and align
    ),
    MemoryLayout.KOTLIN,
)
