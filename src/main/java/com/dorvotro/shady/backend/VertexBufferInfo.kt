/*
 * Describes a named vertex buffer's attributes, vertex count and binding slot, defaulting to slot
 * 0.
 */
package com.dorvotro.shady.backend

data class VertexBufferInfo(
    val name: String,
    val attributes: List<Attribute>,
    val vertexCount: Int,
    val slot: Int = 0
)
