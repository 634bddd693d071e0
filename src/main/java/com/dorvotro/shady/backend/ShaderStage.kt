package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL43
import org.lwjgl.opengl.NVMeshShader

// rawValue is the GL shader type, -1 where GL has none
enum class ShaderStage(val rawValue: Int) {
    VERTEX(GL20.GL_VERTEX_SHADER),
    FRAGMENT(GL20.GL_FRAGMENT_SHADER),
    COMPUTE(GL43.GL_COMPUTE_SHADER),
    MESH(NVMeshShader.GL_MESH_SHADER_NV),
    /**
     * Only RAY_TRACING has a negative rawValue, so check it before passing rawValue to GL.
     */
    RAY_TRACING(-1)
}
