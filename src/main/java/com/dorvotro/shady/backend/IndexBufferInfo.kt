/*
 * Describes a named index buffer by its index count and index width.
 */
package com.dorvotro.shady.backend

data class IndexBufferInfo(
    val name: String,
    val indexCount: Int,
    val indexSize: IndexSize = IndexSize.UNSIGNED_16,
)
