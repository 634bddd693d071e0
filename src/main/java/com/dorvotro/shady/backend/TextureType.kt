package com.dorvotro.shady.backend

/**
 * Each type carries a fixed raw integer, not its ordinal, so keep these values unchanged.
 */
enum class TextureType(val rawValue: Int) {
    TEXTURE2D(3553),
    TEXTURE3D(32879),
    TEXTURE_CUBE(34067),
    TEXTURE_ARRAY(35866)
}
