/*
 * Bundles a swapchain's name, color attachment and optional depth texture description.
 */
package com.dorvotro.shady.backend

data class SwapchainInfo(
    val name: String,
    val colorAttachment: ColorAttachment,
    val depthTextureInfo: TextureInfo?
)
