package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11

/**
 * The GL comparison functions that [CompareOp] maps to.
 */
object GL3 {
    const val GL_NEVER = GL11.GL_NEVER
    const val GL_LESS = GL11.GL_LESS
    const val GL_EQUAL = GL11.GL_EQUAL
    const val GL_LEQUAL = GL11.GL_LEQUAL
    const val GL_GREATER = GL11.GL_GREATER
    const val GL_NOTEQUAL = GL11.GL_NOTEQUAL
    const val GL_GEQUAL = GL11.GL_GEQUAL
    const val GL_ALWAYS = GL11.GL_ALWAYS
}
