/*
 * Maps texture-coordinate wrap choices to their OpenGL constants for sampler setup.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL13

// rawValue is the GL wrap mode
enum class SamplerAddressMode(val rawValue: Int) {
    REPEAT(GL13.GL_REPEAT),
    CLAMP_TO_EDGE(GL13.GL_CLAMP_TO_EDGE),
    CLAMP_TO_BORDER(GL13.GL_CLAMP_TO_BORDER)
}
