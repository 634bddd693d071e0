/*
 * Pairs each filter mode with its GL constant, which Sampler passes as the magnification filter.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL11.GL_LINEAR
import org.lwjgl.opengl.GL11.GL_NEAREST

/**
 * Sampler filtering mode
 */
enum class SamplerFilter(val rawValue: Int) {
    LINEAR(GL_LINEAR),
    NEAREST(GL_NEAREST)
}
