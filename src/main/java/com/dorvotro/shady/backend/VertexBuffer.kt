/*
 * Allocates a host-memory vertex buffer, also a copy destination, at the slot and with the name
 * given by its VertexBufferInfo.
 */
package com.dorvotro.shady.backend

import com.dorvotro.std.memory.MemoryLayout

/**
 * Size is the attribute list's sizeInBytes times vertexCount, so 3 vertices of 12 bytes give 36
 * bytes.
 */
@OptIn(TransientApi::class)
class VertexBuffer(context: RenderContext, val vertexInfo: VertexBufferInfo)
    : Buffer(
        context,
        BufferInfo(
            vertexInfo.name,
            vertexInfo.slot,
            MemoryType.HOST,
            BufferUsage.VERTEX_BUFFER.rawValue or BufferUsage.COPY_DST.rawValue,
            vertexInfo.attributes.sizeInBytes * vertexInfo.vertexCount,
            false),
        MemoryLayout.KOTLIN)
