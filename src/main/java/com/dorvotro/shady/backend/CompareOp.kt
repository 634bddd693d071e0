package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11

/**
 * rawValue holds the matching GL comparison constant, so no separate lookup table is needed.
 */
enum class CompareOp(val rawValue: Int) {
    ALWAYS(GL11.GL_ALWAYS),
    NEVER(GL11.GL_NEVER),
    LESS(GL11.GL_LESS),
    LESS_EQUAL(GL11.GL_LEQUAL),
    GREATER(GL11.GL_GREATER),
    GREATER_EQUAL(GL11.GL_GEQUAL),
    EQUAL(GL11.GL_EQUAL),
    NOT_EQUAL(GL11.GL_NOTEQUAL)
}
