package com.dorvotro.shady.backend

/**
 * Represents the usage of a buffer.
 *
 * The raw values are distinct bits so that usages combine by or; Buffer picks the GL target from
 * them. MAP_READ and MAP_WRITE keep the values of GL_MAP_READ_BIT and GL_MAP_WRITE_BIT.
 *
 * @param rawValue the raw platform value used for platform initialization
 * */
enum class BufferUsage(val rawValue: Int) {
    /**
     * Specifies that the buffer can be mapped using the library's mapping function.
     * The mapped buffer can be read.
     *
     * @see [BufferUsage.MAP_WRITE]
     */
    MAP_READ(0x0001),

    /**
     * Specifies that the mapped buffer can be written.
     *
     * @see [BufferUsage.MAP_READ]
     */
    MAP_WRITE(0x0002),

    /**
     * Specifies that the buffer can be used as the source of a copy for a buffer to buffer,
     * a buffer to texture, or a texture to buffer copy.
     *
     * @see [BufferUsage.COPY_DST]
     */
    COPY_SRC(0x0004),

    /**
     * Specifies that the buffer can be used as the destination of a copy for a buffer to buffer,
     * a texture to buffer, or a buffer to texture copy.
     *
     * @see [BufferUsage.COPY_SRC]
     */
    COPY_DST(0x0008),

    /**
     * Specifies that the buffer can be used in a uniform texel buffer binding
     * to a textureBuffer uniform in a shader.
     *
     * @see [BufferUsage.STORAGE_TEXEL]
     */
    UNIFORM_TEXEL(0x0200),

    /**
     * Specifies that the buffer can be used in a storage texel buffer binding
     * to a textureBuffer uniform in a shader.
     *
     * @see [BufferUsage.UNIFORM_TEXEL]
     */
    STORAGE_TEXEL(0x0400),


    /** Specifies that the buffer can be used in a uniform buffer binding in a shader. */
    UNIFORM_BUFFER(0x0040),

    /** Specifies that the buffer can be used in a storage buffer binding in a shader. */
    STORAGE_BUFFER(0x0080),

    /** Specifies that the buffer can be used to store indices for indexed draw calls. */
    INDEX_BUFFER(0x0010),

    /** Specifies that the buffer can be used to store vertex data. */
    VERTEX_BUFFER(0x0020),

    /** Specifies that the buffer can be used to store indirect draw commands. */
    INDIRECT_BUFFER(0x0100)
}
