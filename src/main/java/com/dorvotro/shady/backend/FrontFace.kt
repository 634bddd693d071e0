/*
 * Maps triangle winding orders to their OpenGL constant values via rawValue.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11

enum class FrontFace(val rawValue: Int) {
    COUNTER_CLOCKWISE(GL11.GL_CCW),
    CLOCKWISE(GL11.GL_CW),
}
