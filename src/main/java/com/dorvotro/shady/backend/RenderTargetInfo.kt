package com.dorvotro.shady.backend

/**
 * width and height are mutable so resize can change them in place.
 */
data class RenderTargetInfo(
    val name: String = "",
    val isSwapchain: Boolean = false,
    val x: Int = 0,
    val y: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    val depth: Int = 1,
    val colorAttachments: List<ColorAttachment> = emptyList(),
    val depthAttachment: DepthAttachment = DepthAttachment(),
    val stencilAttachment: StencilAttachment = StencilAttachment()
)
