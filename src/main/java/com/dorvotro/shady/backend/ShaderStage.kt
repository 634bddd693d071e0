package com.dorvotro.shady.backend

// rawValue is the GL shader type, -1 where GL has none
enum class ShaderStage(val rawValue: Int) {
    VERTEX(35633),
    FRAGMENT(35632),
    COMPUTE(37305),
    MESH(38233),
    /**
     * Only RAY_TRACING has a negative rawValue, so check it before passing rawValue to GL.
     */
    RAY_TRACING(-1)
}
