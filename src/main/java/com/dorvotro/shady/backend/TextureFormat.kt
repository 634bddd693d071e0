package com.dorvotro.shady.backend

// GL internal format, pixel format and pixel type
enum class TextureFormat(
    val rawValue: Int,
    val colorFormat: Int,
    val pixelType: Int
) {
    FORMAT_R8(33321, 6403, 5121),
    FORMAT_RG8(33323, 33319, 5121),
    FORMAT_RGB8(32849, 6407, 5121),
    FORMAT_RGBA8(32856, 6408, 5121),
    /**
     * BGRA is stored as RGBA8; only its pixel format gives the bytes blue first.
     */
    FORMAT_BGRA(32856, 32993, 5121),
    FORMAT_R16(33322, 6403, 5123),
    FORMAT_RG16(33324, 33319, 5123),
    FORMAT_RGB16(32852, 6407, 5123),
    FORMAT_RGBA16(32859, 6408, 5123),
    FORMAT_R32(33326, 6403, 5126),
    FORMAT_RG32(33328, 33319, 5126),
    FORMAT_RGB32(34837, 6407, 5126),
    FORMAT_RGBA32(34836, 6408, 5126),
    /**
     * All depth formats share one pixel format and differ only in internal format and pixel type.
     */
    FORMAT_DEPTH16(33189, 6402, 5123),
    FORMAT_DEPTH24(33190, 6402, 5125),
    FORMAT_DEPTH32(33191, 6402, 5126);
}
