/*
 * Maps polygon fill modes onto their OpenGL GL11 constants.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11

enum class PolygonMode(val rawValue: Int) {
    FILL(GL11.GL_FILL),
    LINE(GL11.GL_LINE),
    POINT(GL11.GL_POINT);
}
