package com.dorvotro.shady.backend

/**
 * The defaults leave depth disabled; when enabled, depth is cleared to 1 and LESS passes.
 */
data class DepthAttachment(
    val texture: TextureHandle? = null,
    val enabled: Boolean = false,
    val depthCompareOp: CompareOp = CompareOp.LESS,
    val depthWriteEnabled: Boolean = true,
    val depthClearValue: Float = 1f
)
