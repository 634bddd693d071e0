/*
 * Describes an optional stencil texture, whether stencil use is on, and its clear value.
 */
package com.dorvotro.shady.backend

data class StencilAttachment(
    val texture: TextureHandle? = null,
    val enabled: Boolean = false,
    val stencilClearValue: Int = 0
)
