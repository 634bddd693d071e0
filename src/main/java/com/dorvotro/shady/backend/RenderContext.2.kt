package com.dorvotro.shady.backend

suspend fun RenderContext.createSwapchainTarget() {
    val swapchainInfo = createSwapchainInfo(info, this)

    // The depth texture is created only when the swapchain info supplies one, but enabled still
    // follows info.enableDepth either way.
    val targetInfo = RenderTargetInfo(
        isSwapchain = true,
        width = this.info.width,
        height = this.info.height,
        colorAttachments = listOf(swapchainInfo.colorAttachment),
        depthAttachment = DepthAttachment(
            depthTextureHandle = swapchainInfo.depthTextureInfo?.let { Texture(this, it).apply { create() }.handle },
            enabled = this.info.enableDepth
        )
    )

    val target = RenderTarget(
        context = this,
        info = targetInfo
    ).apply { create() }

    // The target is registered only after create() has run on it.
    setSwapchainTarget(target)
}
