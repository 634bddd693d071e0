/*
 * Maps face-culling choices to their OpenGL constant values via rawValue.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11

enum class CullMode(val rawValue: Int) {
    NONE(GL11.GL_NONE),
    FRONT(GL11.GL_FRONT),
    BACK(GL11.GL_BACK),
    FRONT_AND_BACK(GL11.GL_FRONT_AND_BACK),
}
