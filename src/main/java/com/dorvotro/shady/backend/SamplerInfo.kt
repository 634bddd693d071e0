package com.dorvotro.shady.backend

/**
 * The defaults give a linear, repeating sampler without mipmaps, comparison or anisotropy.
 */
data class SamplerInfo(
    val name: String = "",
    val minFilter: SamplerFilter = SamplerFilter.LINEAR,
    val magFilter: SamplerFilter = SamplerFilter.LINEAR,
    val mipmapMode: SamplerMipMapMode = SamplerMipMapMode.NONE,
    val addressModeU: SamplerAddressMode = SamplerAddressMode.REPEAT,
    val addressModeV: SamplerAddressMode = SamplerAddressMode.REPEAT,
    val addressModeW: SamplerAddressMode = SamplerAddressMode.REPEAT,
    val enableCompare: Boolean = false,
    val compareOp: CompareOp = CompareOp.ALWAYS,
    val minLod: Float = -1000f,
    val maxLod: Float = 1000f,
    val mipLodBias: Float = 0f,
    val enableAnisotropy: Boolean = false,
    val maxAnisotropy: Float = 1f,
    val borderColor: BorderColor = BorderColor.FLOAT_TRANSPARENT_BLACK
)
