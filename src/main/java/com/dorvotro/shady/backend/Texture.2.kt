package com.dorvotro.shady.backend

/**
 * A matching size returns early; otherwise the texture is destroyed and recreated from the updated
 * info.
 */
suspend fun Texture.resize(width: Int, height: Int, depth: Int = info.depth) {
    if (info.width == width && info.height == height && info.depth == depth)
        return

    destroy()
    info.width = width
    info.height = height
    info.depth = depth
    create()
}
