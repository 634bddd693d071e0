/*
 * Wraps a texture address as a TextureId, with zero as the default.
 */
package com.dorvotro.shady.backend

data class TextureHandle(var address: Long = 0) : TextureId()
