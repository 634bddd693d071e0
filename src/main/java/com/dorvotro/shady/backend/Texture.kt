package com.dorvotro.shady.backend

import com.dorvotro.std.memory.NativeBuffer
import org.lwjgl.opengl.GL40

class Texture(context: RenderContext, val info: TextureInfo) : Resource {
    companion object {
        private const val TAG = "GLTexture"
    }

    val handle = TextureHandle().apply { instance = this@Texture }
    private var needsMipmapGeneration = true
    private val validation = GLValidation(TAG, context.info.isDebug)

    override suspend fun create() {
        // A non-zero id means the texture was already created, so repeated calls do nothing.
        if (handle.id != 0) return

        // Generate texture handle
        validation.check {
            handle.id = GL40.glGenTextures()
        }
        // A zero id means generation failed; allocation is skipped.
        if (handle.id == 0) return

        validation.check {
            // Store target type
            val target = info.type.rawValue
            handle.target = target

            // Bind texture based off of target
            GL40.glBindTexture(target, handle.id)

            // Allocate memory based on texture type
            when (info.type) {
                TextureType.TEXTURE2D, TextureType.TEXTURE_CUBE -> allocate2D()
                TextureType.TEXTURE3D, TextureType.TEXTURE_ARRAY -> allocate3D()
            }

            // Unbind texture
            GL40.glBindTexture(target, 0)

            // Populate texture info
            flushInfo()
        }
    }

    override suspend fun destroy() {
        validation.check {
            if (handle.id != 0) {
                GL40.glDeleteTextures(handle.id)
                // Zeroing the id makes a second destroy a no-op and lets create run again.
                handle.id = 0
            }
        }
    }

    // Allocation routines

    private fun allocate2D() {
        when (info.type) {
            TextureType.TEXTURE2D -> {
                repeat(info.mips) { level ->
                    val w = maxOf(1, info.width shr level)
                    val h = maxOf(1, info.height shr level)
                    GL40.glTexImage2D(GL40.GL_TEXTURE_2D, level, info.format.rawValue, w, h, 0, info.format.colorFormat, info.format.pixelType, 0L)
                }
            }
            TextureType.TEXTURE_CUBE -> {
                repeat(6) { face ->
                    repeat(info.mips) { level ->
                        val w = maxOf(1, info.width shr level)
                        val h = maxOf(1, info.height shr level)
                        // The six cube face targets are consecutive GL constants, so faces 0 to 5
                        // map to +X, -X, +Y, -Y, +Z, -Z.
                        GL40.glTexImage2D(GL40.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, level, info.format.rawValue, w, h, 0, info.format.colorFormat, info.format.pixelType, 0L)
                    }
                }
            }
            else -> Unit
        }
    }

    private fun allocate3D() {
        repeat(info.mips) { level ->
            val w = maxOf(1, info.width shr level)
            val h = maxOf(1, info.height shr level)
            // An array keeps its layer count at every level; only a 3D texture's depth halves.
            val d = if (info.type == TextureType.TEXTURE_ARRAY) info.depth else maxOf(1, info.depth shr level)
            // A zero pixel pointer reserves storage for each level without uploading data.
            GL40.glTexImage3D(info.type.rawValue, level, info.format.rawValue, w, h, d, 0, info.format.colorFormat, info.format.pixelType, 0L)
        }
    }

    // Texture information flush; nothing is done for a named texture yet

    fun flushInfo() {
        if (handle.id == 0) return
        if (info.name.length == 0) return
    }

    // Reading and writing

    // A cube map is written and read one face at a time: z 0 to 5 picks +X, -X, +Y, -Y, +Z, -Z, the
    // order allocate2D uses. Other types use their own target.
    private fun faceTarget(z: Int) =
        if (info.type == TextureType.TEXTURE_CUBE) GL40.GL_TEXTURE_CUBE_MAP_POSITIVE_X + z else info.type.rawValue

    fun write(frame: Int, data: NativeBuffer, mip: Int = 0, x: Int = 0, y: Int = 0, z: Int = 0, width: Int, height: Int, depth: Int = 1) {
        // Without a backing buffer the write is skipped silently.
        val directBuffer = data.buffer ?: return
        val target = info.type.rawValue

        validation.check {
            // Bind texture and upload data
            GL40.glBindTexture(target, handle.id)

            when (info.type) {
                TextureType.TEXTURE2D, TextureType.TEXTURE_CUBE -> {
                    GL40.glTexSubImage2D(faceTarget(z), mip, x, y, width, height, info.format.colorFormat, info.format.pixelType, directBuffer)
                }
                TextureType.TEXTURE3D, TextureType.TEXTURE_ARRAY -> {
                    GL40.glTexSubImage3D(target, mip, x, y, z, width, height, depth, info.format.colorFormat, info.format.pixelType, directBuffer)
                }
            }

            // Mark mipmaps as needing regeneration
            needsMipmapGeneration = true

            // Generate mipmaps if needed
            generateMipmaps()

            // Unbind texture and validate
            GL40.glBindTexture(target, 0)
        }
    }

    /**
     * The offset is read by GL as a byte offset into the buffer currently bound to
     * GL_PIXEL_UNPACK_BUFFER, so the caller must bind one before calling.
     */
    fun write(frame: Int, offset: Long, mip: Int = 0, x: Int = 0, y: Int = 0, z: Int = 0, width: Int, height: Int, depth: Int = 1) {
        val target = info.type.rawValue

        validation.check {
            // Bind texture and upload data
            GL40.glBindTexture(target, handle.id)

            when (info.type) {
                TextureType.TEXTURE2D, TextureType.TEXTURE_CUBE -> {
                    GL40.glTexSubImage2D(faceTarget(z), mip, x, y, width, height, info.format.colorFormat, info.format.pixelType, offset)
                }
                TextureType.TEXTURE3D, TextureType.TEXTURE_ARRAY -> {
                    GL40.glTexSubImage3D(target, mip, x, y, z, width, height, depth, info.format.colorFormat, info.format.pixelType, offset)
                }
            }

            // Mark mipmaps as needing regeneration
            needsMipmapGeneration = true

            // Generate mipmaps if needed
            generateMipmaps()

            // Unbind texture and validate
            GL40.glBindTexture(target, 0)
        }
    }

    fun read(frame: Int, data: NativeBuffer, mip: Int = 0, x: Int = 0, y: Int = 0, z: Int = 0, width: Int, height: Int, depth: Int = 1) {
        val directBuffer = data.buffer ?: return
        val target = info.type.rawValue

        validation.check {
            // Bind texture and read data
            GL40.glBindTexture(target, handle.id)

            // glGetTexImage always returns the whole mip level, so the destination must hold the
            // full level.
            GL40.glGetTexImage(faceTarget(z), mip, info.format.colorFormat, info.format.pixelType, directBuffer)

            // Unbind texture and validate
            GL40.glBindTexture(target, 0)
        }
    }

    /**
     * The offset is a byte offset into the buffer currently bound to GL_PIXEL_PACK_BUFFER, which
     * the caller must bind first.
     */
    fun read(frame: Int, offset: Long, size: Int, mip: Int = 0, x: Int = 0, y: Int = 0, z: Int = 0, width: Int, height: Int, depth: Int = 1) {
        val target = info.type.rawValue

        validation.check {
            // Bind texture and read data
            GL40.glBindTexture(target, handle.id)

            GL40.glGetTexImage(faceTarget(z), mip, info.format.colorFormat, info.format.pixelType, offset)

            // Unbind texture and validate
            GL40.glBindTexture(target, 0)
        }
    }

    // Mipmap generation

    fun generateMipmaps() {
        // Every write sets the flag, so each upload rebuilds all levels from level 0 and
        // overwrites any data written directly to higher mips.
        if (!needsMipmapGeneration) return
        // A texture with one level has nothing to derive.
        if (info.mips <= 1) return

        validation.check {
            val target = info.type.rawValue

            // Bind, generate, and unbind
            GL40.glBindTexture(target, handle.id)
            // This leaves the target unbound, so code after this call in a write must rebind
            // before touching the texture.
            GL40.glGenerateMipmap(target)
            GL40.glBindTexture(target, 0)

            needsMipmapGeneration = false
        }
    }
}

/**
 * A matching size returns early; otherwise the texture is destroyed and recreated from the updated
 * info.
 */
suspend fun Texture.resize(width: Int, height: Int, depth: Int = info.depth) {
    if (info.width == width && info.height == height && info.depth == depth)
        return

    destroy()
    info.width = width
    info.height = height
    info.depth = depth
    create()
}
