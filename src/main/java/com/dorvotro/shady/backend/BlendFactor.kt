/*
 * Maps blend factor choices to the OpenGL constants used when blending is set up.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11

// rawValue is the GL blend factor
enum class BlendFactor(val rawValue: Int) {
    ZERO(GL11.GL_ZERO),
    ONE(GL11.GL_ONE),
    SRC_ALPHA(GL11.GL_SRC_ALPHA),
    ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA)
}
