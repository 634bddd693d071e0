package com.dorvotro.shady.backend

/**
 * Blending of one color attachment; the defaults leave it off and would copy the source as is.
 */
data class BlendState(
    val enable: Boolean = false,
    val srcFactorColor: BlendFactor = BlendFactor.ONE,
    val dstFactorColor: BlendFactor = BlendFactor.ZERO,
    val srcFactorAlpha: BlendFactor = BlendFactor.ONE,
    val dstFactorAlpha: BlendFactor = BlendFactor.ZERO,
    val blendOpColor: BlendOp = BlendOp.ADD,
    val blendOpAlpha: BlendOp = BlendOp.ADD
)
