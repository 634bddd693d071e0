/*
 * Wraps an OpenGL framebuffer object described by a RenderTargetInfo, with the GL id kept in
 * handle and 0 meaning no framebuffer exists. create generates the id and then calls flushInfo,
 * which binds the framebuffer, attaches the color, depth and stencil textures, sets the draw
 * buffers, checks completeness and unbinds. resize writes the new size into info, resizes the
 * attached textures and calls flushInfo again to reattach them. Swapchain targets never get their
 * own framebuffer id, and every GL call runs inside validation.check.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import org.lwjgl.opengl.GL40.*

class RenderTarget(
    context: RenderContext,
    val info: RenderTargetInfo
) : Resource {
    companion object {
        private const val TAG = "GLRenderTarget"
    }

    val handle: RenderTargetHandle = RenderTargetHandle()
        .also { it.info = info }

    private val validation: GLValidation =
        GLValidation(TAG, context.info.isDebug)

    override suspend fun create() {
        // A nonzero id returns early, so a second create call does not generate another
        // framebuffer.
        if (handle.id != 0 || info.isSwapchain) return

        validation.check {
            handle.id = glGenFramebuffers()
        }
        // If generation left the id at 0, nothing is attached.
        if (handle.id == 0) return

        flushInfo()
    }

    override suspend fun destroy() {
        validation.check {
            if (handle.id != 0) {
                glDeleteFramebuffers(handle.id)
                // Resetting to 0 lets create run again and makes repeated destroy calls do
                // nothing.
                handle.id = 0
            }
        }
    }

    fun flushInfo() {
        if (handle.id == 0) return

        validation.check {
            glBindFramebuffer(GL_FRAMEBUFFER, handle.id)

            // Each attachment's slot follows its list position: entry i goes to
            // GL_COLOR_ATTACHMENT0 + i, so an entry with no texture at index 1 leaves that slot
            // empty while index 2 still uses slot 2.
            info.colorAttachments.forEachIndexed { i, attach ->
                val textureInstance = attach.texture?.instance ?: return@forEachIndexed

                // Textures whose GL object has id 0 are skipped instead of being attached.
                if (textureInstance.handle.id != 0) {
                    attachTexture(GL_COLOR_ATTACHMENT0 + i, textureInstance, 0)
                }
            }

            if (info.depthAttachment.enabled) {
                info.depthAttachment.texture?.instance?.let {
                    if (it.handle.id != 0) {
                        attachTexture(GL_DEPTH_ATTACHMENT, it, 0)
                    }
                }
            }

            if (info.stencilAttachment.enabled) {
                info.stencilAttachment.texture?.instance?.let {
                    if (it.handle.id != 0) {
                        attachTexture(GL_STENCIL_ATTACHMENT, it, 0)
                    }
                }
            }

            // With three color attachments the draw list is COLOR0, COLOR0+1, COLOR0+2. With none,
            // as in a depth-only target, the draw and read buffers are set to GL_NONE so the
            // framebuffer can still be complete.
            val colorAttachments = if (info.colorAttachments.isNotEmpty()) {
                IntArray(info.colorAttachments.size) { GL_COLOR_ATTACHMENT0 + it }
            } else {
                glDrawBuffer(GL_NONE)
                glReadBuffer(GL_NONE)
                IntArray(0)
            }

            if (colorAttachments.isNotEmpty()) {
                glDrawBuffers(colorAttachments)
            }

            // An incomplete status is only logged in hex, and the framebuffer is kept.
            val status = glCheckFramebufferStatus(GL_FRAMEBUFFER)
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                Print.e(TAG) { "Framebuffer incomplete (0x${status.toString(16)})" }
            }

            // Binding 0 restores the default framebuffer, so later draws are not sent here.
            glBindFramebuffer(GL_FRAMEBUFFER, 0)
            setDebugName()
        }
    }

    private fun attachTexture(
        point: Int,
        texture: Texture,
        level: Int
    ) {
        when (texture.info.type) {
            TextureType.TEXTURE2D -> {
                glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    point,
                    GL_TEXTURE_2D,
                    texture.handle.id,
                    level
                )
            }

            TextureType.TEXTURE_CUBE -> {
                // Cube maps are attached through their +X face.
                glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    point,
                    GL_TEXTURE_CUBE_MAP_POSITIVE_X,
                    texture.handle.id,
                    level
                )
            }

            TextureType.TEXTURE3D -> {
                // The final 0 is the z offset, so only slice 0 of a 3D texture is attached.
                glFramebufferTexture3D(
                    GL_FRAMEBUFFER,
                    point,
                    GL_TEXTURE_3D,
                    texture.handle.id,
                    level,
                    0
                )
            }

            TextureType.TEXTURE_ARRAY -> {
                // Only layer 0 of the array texture is attached.
                glFramebufferTextureLayer(
                    GL_FRAMEBUFFER,
                    point,
                    texture.handle.id,
                    level,
                    0
                )
            }
        }
    }

    private fun setDebugName() {
        // No debug label is applied to framebuffers.
        if (info.name.isNotEmpty() && handle.id != 0) {
        }
    }

    suspend fun resize(
        width: Int,
        height: Int,
        depth: Int = info.depth
    ) {
        // The size is stored even for swapchain targets, before their early return.
        info.width = width
        info.height = height
        if (info.isSwapchain) return

        // Every texture gets the same width, height and depth, and depth defaults to info.depth.
        info.colorAttachments.forEach { attach ->
            attach.texture?.instance?.resize(width, height, depth)
        }

        if (info.depthAttachment.enabled) {
            info.depthAttachment.texture?.instance?.resize(width, height, depth)
        }

        if (info.stencilAttachment.enabled) {
            info.stencilAttachment.texture?.instance?.resize(width, height, depth)
        }

        // The textures are attached again after resizing, and completeness is checked once more.
        flushInfo()
    }

    override suspend fun reload() {
        super.reload()
    }
}
