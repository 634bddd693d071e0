/*
 * Pairs a framebuffer name with the info its render target was made from.
 */
package com.dorvotro.shady.backend

/**
 * id is the GL framebuffer name; 0 stands for the default framebuffer, as for swapchain targets.
 */
class RenderTargetHandle {
    var id: Int = 0
    var info: RenderTargetInfo? = null
}
