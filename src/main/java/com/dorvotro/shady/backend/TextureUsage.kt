/*
 * Usage flags are distinct powers of two, combined with bitwise or.
 */
package com.dorvotro.shady.backend

enum class TextureUsage(val rawValue: Int) {
    COPY_SRC(1),
    COPY_DST(2),
    TEXTURE_BINDING(4),
    STORAGE_BINDING(8),
    RENDER_ATTACHMENT(16),
}
