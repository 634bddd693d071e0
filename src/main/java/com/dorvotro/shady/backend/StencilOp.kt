/*
 * Maps each stencil operation to the GL enum it carries as rawValue.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL14

// rawValue is the GL stencil operation enum
enum class StencilOp(val rawValue: Int) {
    KEEP(GL11.GL_KEEP),
    ZERO(GL11.GL_ZERO),
    REPLACE(GL11.GL_REPLACE),
    /**
     * GL_INCR and GL_DECR stop at the stencil range limits, while the GL 1.4 wrap variants roll
     * over.
     */
    INCREMENT_AND_CLAMP(GL11.GL_INCR),
    DECREMENT_AND_CLAMP(GL11.GL_DECR),
    INVERT(GL11.GL_INVERT),
    INCREMENT_AND_WRAP(GL14.GL_INCR_WRAP),
    DECREMENT_AND_WRAP(GL14.GL_DECR_WRAP)
}
