/*
 * Creates a host-memory buffer usable as a storage buffer and copy destination, laid out with
 * std430 rules.
 */
package com.dorvotro.shady.backend

import com.dorvotro.std.memory.MemoryLayout

class StorageBuffer(
    context: RenderContext,
    name: String,
    sizeBytes: Int
) : Buffer(
    context,
    BufferInfo(
        name = name,
        memoryType = MemoryType.HOST,
        usages = BufferUsage.STORAGE_BUFFER.rawValue or BufferUsage.COPY_DST.rawValue,
        size = sizeBytes,
        isExternalWithoutOwnership = false
    ),
    MemoryLayout.STD430
)
