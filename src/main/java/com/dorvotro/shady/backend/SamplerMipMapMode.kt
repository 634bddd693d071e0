/*
 * Lists the modes a sampler can use to choose mip levels.
 */
package com.dorvotro.shady.backend

/**
 * How a sampler chooses between mip levels; NONE reads the base level only.
 */
enum class SamplerMipMapMode {
    NONE,
    NEAREST,
    LINEAR
}
