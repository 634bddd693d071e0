package com.dorvotro.shady.backend

/**
 * path names the GLSL source file, read each time the shader is created.
 */
data class ShaderInfo(
    val name: String,
    val stage: ShaderStage,
    val path: String
)
