package com.dorvotro.shady.backend

/**
 * Values are raw OpenGL enum constants, not ordinals.
 */
enum class PolygonMode(val rawValue: Int) {
    FILL(6914),  // GL_FILL
    LINE(6913),  // GL_LINE
    POINT(6912); // GL_POINT
}
