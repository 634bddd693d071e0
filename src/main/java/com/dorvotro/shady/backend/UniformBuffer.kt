/*
 * Creates a host-memory buffer at slot 0, usable as a uniform buffer and copy destination, laid
 * out by std140 rules.
 */
package com.dorvotro.shady.backend

import com.dorvotro.std.memory.MemoryLayout

@OptIn(TransientApi::class)
open class UniformBuffer(context: RenderContext, name: String, sizeBytes: Int)
    : Buffer(
        context,
        BufferInfo(name, 0, MemoryType.HOST, BufferUsage.UNIFORM_BUFFER.rawValue or BufferUsage.COPY_DST.rawValue, sizeBytes, false),
        MemoryLayout.STD140
)
