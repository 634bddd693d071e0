/*
 * Builds a Buffer sized for indices, kept in host memory and flagged for index and
 * copy-destination use.
 */
package com.dorvotro.shady.backend

import com.dorvotro.std.memory.MemoryLayout

/**
 * Size is indexSize.rawValue times indexCount; rawValue 2 with 300 indices gives 600.
 */
class IndexBuffer(
    context: RenderContext,
    val indexInfo: IndexBufferInfo
) : Buffer(
    context = context,
    info = BufferInfo(
        name = indexInfo.name,
        size = indexInfo.indexSize.rawValue * indexInfo.indexCount,
        memoryType = MemoryType.HOST,
        usages = BufferUsage.INDEX_BUFFER.rawValue or BufferUsage.COPY_DST.rawValue
    ),
    memoryLayout = MemoryLayout.KOTLIN
)
