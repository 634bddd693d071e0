/*
 * Describes a texture to create: target, memory placement, usage bits, size, format, mip range and
 * sample count.
 */
package com.dorvotro.shady.backend

/**
 * usages combines TextureUsage rawValue bits with or; the default allows only texture binding.
 */
data class TextureInfo (
    var name: String = "",
    val type: TextureType = TextureType.TEXTURE2D,
    val memoryType: MemoryType = MemoryType.HOST,
    val usages: Int = TextureUsage.TEXTURE_BINDING.rawValue,
    var width: Int = 0,
    var height: Int = 0,
    var depth: Int = 1,
    var format: TextureFormat = TextureFormat.FORMAT_RGBA8,
    val mips: Int = 1,
    val baseMip: Int = 0,
    val samples: Int = 1,
    val isStatic: Boolean = true
)
