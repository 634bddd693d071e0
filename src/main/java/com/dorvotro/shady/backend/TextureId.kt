/*
 * Base handle for textures; it is open so that other handle types can extend it.
 */
package com.dorvotro.shady.backend

/**
 * id is the GL texture name and target the GL texture target, both 0 until the texture is created.
 */
open class TextureId : ResourceId {
    var id: Int = 0
    var target: Int = 0
    var instance: Texture? = null
}
