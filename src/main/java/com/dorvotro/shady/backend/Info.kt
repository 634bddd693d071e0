package com.dorvotro.shady.backend

import com.dorvotro.std.math.vectors.Float4

internal val DEFAULT_CLEAR_COLOR = Float4(0f, 0f, 0f, 1f)

suspend fun RenderContextInfo.createSwapchainInfo(context: RenderContext): SwapchainInfo {
    // The color texture is created right away and only its handle is kept here; the context keeps
    // the texture so that destroy deletes it.
    val color0Tex = Texture(
        context,
        TextureInfo(
            name = "${swapchainName}Color0", // TODO: Arbitrarily named -> Name conflict issues?
            width = width,
            height = height
        )
    ).apply { create() }.also { context.swapchainColorTexture = it }.handle

    val colorAttachment = ColorAttachment(
        texture = color0Tex,
        clearColor = clearColor
    )

    // Depth is only described here, and is null when depth is disabled.
    val depthTextureInfo = if (enableDepth) {
        TextureInfo(
            name = "${swapchainName}Depth", // TODO: Arbitrarily named -> Name conflict issues?
            width = width,
            height = height,
            format = TextureFormat.FORMAT_DEPTH24,
            usages = TextureUsage.RENDER_ATTACHMENT.rawValue
        )
    } else {
        null
    }

    return SwapchainInfo(
        name = swapchainName,
        colorAttachment = colorAttachment,
        depthTextureInfo = depthTextureInfo,
    )
}

/**
 * type.rawValue times 4 bytes, so a rawValue of 3 gives 12.
 */
val Attribute.sizeInBytes: Int get() = type.rawValue * 4

/**
 * Packed stride is the plain sum of attribute sizes with no padding, and an empty list gives 0.
 */
val List<Attribute>.sizeInBytes: Int get() = sumOf { it.sizeInBytes }
