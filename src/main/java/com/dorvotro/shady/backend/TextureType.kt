/*
 * Lists the supported texture kinds, each tied to its OpenGL texture target constant from LWJGL.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL30

/**
 * rawValue is the GL texture target.
 */
enum class TextureType(val rawValue: Int) {
    TEXTURE2D(GL11.GL_TEXTURE_2D),
    TEXTURE3D(GL12.GL_TEXTURE_3D),
    TEXTURE_CUBE(GL13.GL_TEXTURE_CUBE_MAP),
    /**
     * Two-dimensional array texture target.
     */
    TEXTURE_ARRAY(GL30.GL_TEXTURE_2D_ARRAY)
}
