/*
 * Holds the settings for creating a render context: names, window position and size, frame count,
 * debug flag, surface, clear color and depth and stencil switches.
 */
package com.dorvotro.shady.backend

import com.dorvotro.std.math.vectors.Float4

/**
 * swapchainName is built from applicationName only when it is not passed, so "Demo" gives
 * "DemoSwapchain"; width and height also size the swapchain textures.
 */
data class RenderContextInfo(
    val applicationName: String = "",
    val engineName: String = "",
    val swapchainName: String = "${applicationName}Swapchain",
    var x: Int = 0,
    var y: Int = 0,
    var width: Int = 800,
    var height: Int = 600,
    val frameCount: Int = 1,
    var isDebug: Boolean = false,
    var surface: SurfaceHandle? = null,
    val clearColor: Float4 = DEFAULT_CLEAR_COLOR,
    val enableDepth: Boolean = false,
    val enableStencil: Boolean = false
)
