/*
 * Carries a shader's GL name from the Shader to the pipeline info that refers to it.
 */
package com.dorvotro.shady.backend

/**
 * id is the GL shader name, 0 while no compiled shader exists.
 */
class ShaderHandle {
    var id: Int = 0
}
