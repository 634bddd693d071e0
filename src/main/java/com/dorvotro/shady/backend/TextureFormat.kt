package com.dorvotro.shady.backend

import org.lwjgl.opengl.GL40.*

// GL internal format, pixel format and pixel type
enum class TextureFormat(
    val rawValue: Int,
    val colorFormat: Int,
    val pixelType: Int
) {
    FORMAT_R8(GL_R8, GL_RED, GL_UNSIGNED_BYTE),
    FORMAT_RG8(GL_RG8, GL_RG, GL_UNSIGNED_BYTE),
    FORMAT_RGB8(GL_RGB8, GL_RGB, GL_UNSIGNED_BYTE),
    FORMAT_RGBA8(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE),
    /**
     * BGRA is stored as RGBA8; only its pixel format gives the bytes blue first.
     */
    FORMAT_BGRA(GL_RGBA8, GL_BGRA, GL_UNSIGNED_BYTE),
    FORMAT_R16(GL_R16, GL_RED, GL_UNSIGNED_SHORT),
    FORMAT_RG16(GL_RG16, GL_RG, GL_UNSIGNED_SHORT),
    FORMAT_RGB16(GL_RGB16, GL_RGB, GL_UNSIGNED_SHORT),
    FORMAT_RGBA16(GL_RGBA16, GL_RGBA, GL_UNSIGNED_SHORT),
    FORMAT_R32(GL_R32F, GL_RED, GL_FLOAT),
    FORMAT_RG32(GL_RG32F, GL_RG, GL_FLOAT),
    FORMAT_RGB32(GL_RGB32F, GL_RGB, GL_FLOAT),
    FORMAT_RGBA32(GL_RGBA32F, GL_RGBA, GL_FLOAT),
    /**
     * All depth formats share one pixel format and differ only in internal format and pixel type.
     */
    FORMAT_DEPTH16(GL_DEPTH_COMPONENT16, GL_DEPTH_COMPONENT, GL_UNSIGNED_SHORT),
    FORMAT_DEPTH24(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT),
    FORMAT_DEPTH32(GL_DEPTH_COMPONENT32, GL_DEPTH_COMPONENT, GL_FLOAT);
}
