package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import org.lwjgl.opengl.GL40.*

class CommandBuffer(
    private val context: RenderContext,
    /** The internal command buffer handle. */
    val handle: CommandBufferHandle
) : Resource {
    companion object {
        private const val TAG = "GLCommandBuffer"
        /**
         * One indirect record is five 32-bit values: count, instanceCount, firstIndex, baseVertex
         * and baseInstance. That makes a stride of 20 bytes between consecutive draw commands in
         * the indirect buffer.
         */
        private const val INDIRECT_COMMAND_SIZE = 20 // 5x UInt32
    }

    /** The internally cached primitive topology. */
    private var currentPrimitiveTopology: PrimitiveTopology = PrimitiveTopology.TRIANGLE_LIST

    /** The internally cached render pipeline. */
    private var currentPipeline: RenderPipeline? = null

    /** The internally cached render target. */
    private var currentRenderTarget: RenderTargetHandle? = null

    // Validation follows the context's debug flag.
    private val validation = GLValidation(TAG, context.info.isDebug)

    override suspend fun create() {
        // NO-OP
    }

    override suspend fun destroy() {
        // NO-OP
    }

    /** Reset the command buffer state for the next frame */
    fun reset() {
        // Dropping the caches forces the next pipeline and render-target calls to reissue their GL
        // state, even for the same objects. The topology is not reset because every
        // setRenderPipeline assigns it.
        currentPipeline = null
        currentRenderTarget = null
    }

    /** Begin recording the [CommandBuffer]. */
    fun begin() {
        if (context.info.isDebug && handle.name.isNotEmpty()) {
        }
    }

    /** End recording the [CommandBuffer]. */
    fun end() {
        if (context.info.isDebug && handle.name.isNotEmpty()) {
        }
    }

    /** Submit the [CommandBuffer] for execution. */
    fun submit() {
        // NO-OP
    }

    /**
     * Begins the render pass.
     *
     * @param renderTarget The [RenderTargetHandle] to bind.
     * @param colorAttachmentIndex The color attachment to render to.
     */
    fun beginRenderPass(renderTarget: RenderTargetHandle, colorAttachmentIndex: Int) {
        // Beginning the same target twice without endRenderPass does nothing. The framebuffer is
        // neither rebound nor cleared a second time.
        if (currentRenderTarget == renderTarget) return
        // A target without info, or an invalid attachment index, returns before the target is
        // cached. A later call with the same target will try again.
        val renderTargetInfo = renderTarget.info ?: return

        val colorAttachment = renderTargetInfo.colorAttachments.getOrNull(colorAttachmentIndex) ?: run {
            Print.e(TAG) { "Invalid color attachment index: $colorAttachmentIndex" }
            return
        }
        currentRenderTarget = renderTarget
        // The pass resets the viewport and the stencil and scissor tests, so the next
        // setRenderPipeline applies its pipeline's state again, even for the same pipeline.
        currentPipeline = null
        val depthAttachment = renderTargetInfo.depthAttachment
        val stencilAttachment = renderTargetInfo.stencilAttachment
        val blend = colorAttachment.blendState

        validation.check {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, renderTarget.id)
        }
        validation.check {
            glViewport(renderTargetInfo.x, renderTargetInfo.y, renderTargetInfo.width, renderTargetInfo.height)
        }
        validation.check {
            glClearColor(
                colorAttachment.clearColor.r,
                colorAttachment.clearColor.g,
                colorAttachment.clearColor.b,
                colorAttachment.clearColor.a
            )
            // The color buffer is always cleared. The depth and stencil bits are added only for
            // attachments that are enabled.
            var mask = GL_COLOR_BUFFER_BIT
            if (depthAttachment.enabled) {
                glEnable(GL_DEPTH_TEST)
                glDepthFunc(depthAttachment.depthCompareOp.rawValue)
                // glClear honours the depth write mask. The depth buffer is therefore cleared
                // below only when depthWriteEnabled is true.
                glDepthMask(depthAttachment.depthWriteEnabled)
                glClearDepth(depthAttachment.depthClearValue.toDouble())
                mask = mask or GL_DEPTH_BUFFER_BIT
            } else {
                glDisable(GL_DEPTH_TEST)
            }
            if (stencilAttachment.enabled) {
                glEnable(GL_STENCIL_TEST)
                glClearStencil(stencilAttachment.stencilClearValue)
                mask = mask or GL_STENCIL_BUFFER_BIT
            } else {
                glDisable(GL_STENCIL_TEST)
            }
            // A scissor left by a pipeline would limit the clear to its rectangle.
            glDisable(GL_SCISSOR_TEST)
            glClear(mask)
        }
        // The indexed blend calls affect only the chosen draw buffer and leave the other
        // attachments' blend state untouched.
        validation.check {
            if (blend.enable) {
                glEnablei(GL_BLEND, colorAttachmentIndex)
                glBlendFuncSeparatei(
                    colorAttachmentIndex,
                    blend.srcFactorColor.rawValue, blend.dstFactorColor.rawValue,
                    blend.srcFactorAlpha.rawValue, blend.dstFactorAlpha.rawValue
                )
                glBlendEquationSeparatei(
                    colorAttachmentIndex,
                    blend.blendOpColor.rawValue, blend.blendOpAlpha.rawValue
                )
            } else {
                glDisablei(GL_BLEND, colorAttachmentIndex)
            }
        }
    }

    /** Ends a render pass. See [CommandBuffer.beginRenderPass]. */
    fun endRenderPass() {
        // Clearing the cache makes the next beginRenderPass on this target rebind and clear it.
        currentRenderTarget = null
        validation.check {
            // Switch back to default framebuffer
            glBindFramebuffer(GL_FRAMEBUFFER, 0)
        }
    }

    /** Begins a swapchain pass - see [CommandBuffer.endSwapchainPass]. */
    fun beginSwapchainPass() {
        // Without a swapchain target, the pass is skipped with no log message.
        val swapchainTarget = context.swapchainTarget ?: return
        // Swapchain passes always render to color attachment 0.
        beginRenderPass(swapchainTarget.handle, 0)
    }

    /** Ends the swapchain pass - see [CommandBuffer.beginSwapchainPass]. */
    fun endSwapchainPass() {
        // This uses the same guard as beginSwapchainPass, so the end is skipped whenever the begin
        // was.
        context.swapchainTarget ?: return
        endRenderPass()
    }

    /** Starts a new compute pass. */
    fun beginComputePass() {
        Print.e(TAG) { "Compute passes are not supported by OpenGL 4.0." }
    }

    /** Ends a compute pass. */
    fun endComputePass() {
        // NO-OP
    }

    /**
     * Sets the current render pipeline.
     *
     * @param pipeline The [RenderPipeline] to bind.
     */
    fun setRenderPipeline(pipeline: RenderPipeline, frame: Int) {
        // beginRenderPass also sets the viewport and the stencil and scissor tests, and drops this
        // cache, so the same pipeline set again within a pass returns early here.
        if (currentPipeline == pipeline) return

        // Draw calls read the cached topology as their primitive mode, so a pipeline must be set
        // before drawing.
        currentPrimitiveTopology = pipeline.info.primitiveTopology
        currentPipeline = pipeline

        validation.check {
            // Bind pipeline
            glUseProgram(pipeline.handle.program)
        }
        validation.check {
            // VAO
            glBindVertexArray(pipeline.handle.vao)
        }
        validation.check {
            // Layouts
            setLayouts(pipeline.info.bindingLayouts)
        }
        validation.check {
            // Stencil state
            setStencilState(pipeline.info.stencilState)
        }
        validation.check {
            // Culling and polygon mode
            setCulling(pipeline)
        }
        validation.check {
            // Viewport state
            setViewport(pipeline.info)
        }
        validation.check {
            // Scissor state
            setScissor(pipeline.info)
        }
    }

    /**
     * Sets the current compute pipeline.
     *
     * @param pipeline The [ComputePipeline] to bind.
     */
    fun setComputePipeline(pipeline: ComputePipeline, frame: Int) {
        Print.e(TAG) { "Compute pipelines are not supported by OpenGL 4.0." }
    }

    private fun setLayouts(layouts: List<BindingLayoutHandle>) {
        // Go through all the layouts and type match
        for (layout in layouts) {
            // Layouts without info are skipped, not treated as errors.
            val info = layout.info ?: continue
            for (binding in info.bindings) {
                when (binding.type) {
                    BindingType.SAMPLER -> bindSampler(binding)
                    BindingType.TEXTURE -> bindTexture(binding)
                    BindingType.UNIFORM_BUFFER -> bindUbo(binding)
                    BindingType.UNIFORM_BUFFER_DYNAMIC -> bindUboDynamic(binding)
                    BindingType.STORAGE_BUFFER,
                    BindingType.STORAGE_BUFFER_DYNAMIC -> {
                        Print.e(TAG) { "Storage buffers are not supported by OpenGL 4.0." }
                    }

                    else -> Print.e(TAG) { "Unsupported binding type = ${binding.type}" }
                }
            }
        }
    }

    private fun bindSampler(binding: Binding) {
        val handle = binding.resource as? SamplerHandle ?: return
        // The binding number is used as a texture unit here. It must match the unit chosen in
        // bindTexture, or the sampler will apply to a different texture.
        glBindSampler(binding.binding, handle.id)
    }

    private fun bindTexture(binding: Binding) {
        val texture = binding.resource as? TextureHandle ?: return
        // The active unit must be selected before glBindTexture, because glBindTexture binds to
        // whichever unit is currently active.
        glActiveTexture(GL_TEXTURE0 + binding.binding)
        glBindTexture(texture.target, texture.id)
    }

    private fun bindUbo(binding: Binding) {
        val ubo = binding.resource as? BufferHandle ?: return
        // The whole buffer is bound at the binding point.
        glBindBufferBase(GL_UNIFORM_BUFFER, binding.binding, ubo.id)
    }

    private fun bindUboDynamic(binding: Binding) {
        val ubo = binding.resource as? BufferHandle ?: return
        // The range covers the buffer from offset 0 to its full size.
        glBindBufferRange(GL_UNIFORM_BUFFER, binding.binding, ubo.id, 0, ubo.size.toLong())
    }

    private fun setStencilState(stencilState: StencilState) {
        if (stencilState.enabled) {
            glEnable(GL_STENCIL_TEST)
            glStencilFunc(
                stencilState.compareOp.rawValue,
                stencilState.reference,
                stencilState.compareMask
            )
            glStencilMask(stencilState.writeMask)
            glStencilOp(
                stencilState.stencilFailOp.rawValue,
                stencilState.depthFailOp.rawValue,
                stencilState.passOp.rawValue
            )
        } else {
            glDisable(GL_STENCIL_TEST)
        }
    }

    private fun setCulling(pipeline: RenderPipeline) {
        // Culling is enabled only for modes other than NONE.
        if (pipeline.info.cullMode == CullMode.NONE) {
            glDisable(GL_CULL_FACE)
        } else {
            glEnable(GL_CULL_FACE)
            glCullFace(pipeline.info.cullMode.rawValue)
        }

        // The front face winding is set even when culling is off, so it stays consistent for the
        // next pipeline that culls.
        glFrontFace(pipeline.info.frontFace.rawValue)
        glPolygonMode(GL_FRONT_AND_BACK, pipeline.info.polygonMode.rawValue)
        // The line width is applied only in LINE mode. Other modes keep whatever width was last
        // set.
        if (pipeline.info.polygonMode == PolygonMode.LINE) {
            glLineWidth(pipeline.info.lineWidth)
        }
    }

    private fun setViewport(pipelineInfo: RenderPipelineInfo) {
        // The float viewport values are truncated, not rounded. For example, 799.9 becomes 799.
        glViewport(
            pipelineInfo.viewportX.toInt(),
            pipelineInfo.viewportY.toInt(),
            pipelineInfo.viewportWidth.toInt(),
            pipelineInfo.viewportHeight.toInt()
        )
        glDepthRange(
            pipelineInfo.viewportMinDepth.toDouble(),
            pipelineInfo.viewportMaxDepth.toDouble()
        )
    }

    private fun setScissor(pipelineInfo: RenderPipelineInfo) {
        // A zero or negative scissor size turns scissoring off. For example, a width of 0 disables
        // the test, whatever X and Y are.
        if (pipelineInfo.scissorWidth > 0 && pipelineInfo.scissorHeight > 0) {
            glEnable(GL_SCISSOR_TEST)
            glScissor(
                pipelineInfo.scissorX, pipelineInfo.scissorY,
                pipelineInfo.scissorWidth, pipelineInfo.scissorHeight
            )
        } else {
            glDisable(GL_SCISSOR_TEST)
        }
    }

    /**
     * Adds a secondary command buffer to this one.
     *
     * @param secondaryBuffer The secondary [CommandBuffer] to add.
     */
    fun addSecondaryBuffer(secondaryBuffer: CommandBuffer) {
        // NO-OP
    }

    /**
     * Adds multiple secondary command buffers to this one.
     *
     * @param secondaryBuffers The secondary [CommandBuffer]s to add.
     */
    fun addSecondaryBuffers(secondaryBuffers: List<CommandBuffer>) {
        // NO-OP
    }

    /**
     * Draws primitives.
     *
     * @param vertices The number of vertices to draw.
     * @param vertexOffset The offset to the first vertex.
     * @param instances The number of instances to draw.
     * @param instanceOffset The offset to the first instance.
     */
    fun draw(vertices: Int, vertexOffset: Int = 0, instances: Int = 1, instanceOffset: Int = 0) {
        validation.check {
            if (instances <= 1) {
                glDrawArrays(currentPrimitiveTopology.rawValue, vertexOffset, vertices)
            } else {
                glDrawArraysInstanced(currentPrimitiveTopology.rawValue, vertexOffset, vertices, instances)
            }
        }
    }

    /**
     * Draws indexed primitives.
     *
     * @param vertices The number of vertices to draw.
     * @param vertexOffset The offset to the first vertex.
     * @param indices The number of indices to use.
     * @param indexOffset The offset to the first index.
     * @param instances The number of instances to draw.
     * @param instanceOffset The offset to the first instance.
     */
    fun drawIndexed(
        vertices: Int,
        vertexOffset: Int = 0,
        indices: Int,
        indexOffset: Int = 0,
        instances: Int = 1,
        instanceOffset: Int = 0
    ) {
        // The index offset is converted from indices to bytes, and GL_UNSIGNED_INT below must
        // match it. For example, an indexOffset of 6 becomes 24 bytes, so the bound index buffer
        // must hold 32-bit indices.
        val indexOffsetBytes = indexOffset * 4L // assume 32-bit indices
        validation.check {
            if (instances <= 1) {
                glDrawElementsBaseVertex(
                    currentPrimitiveTopology.rawValue,
                    indices,
                    GL_UNSIGNED_INT,
                    indexOffsetBytes,
                    vertexOffset
                )
            } else {
                glDrawElementsInstancedBaseVertex(
                    currentPrimitiveTopology.rawValue,
                    indices,
                    GL_UNSIGNED_INT,
                    indexOffsetBytes,
                    instances,
                    vertexOffset
                )
            }
        }
    }

    /**
     * Indirectly draw indexed primitives.
     *
     * @param indirectBuffer The indirect [Buffer] containing the draw parameters.
     * @param offset The offset to the draw parameters in the buffer.
     * @param drawCount The number of times to draw.
     */
    fun drawIndexedIndirect(indirectBuffer: Buffer, offset: Int = 0, drawCount: Int = 1) {
        validation.check {
            // The indirect buffer is bound only for the duration of these draws and unbound
            // afterwards.
            glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirectBuffer.handle.id)
            for (i in 0 until drawCount) {
                // The index is widened to Long before multiplying so large draw counts cannot
                // overflow Int. For example, offset 8 with drawCount 3 reads records at byte
                // offsets 8, 28 and 48.
                val commandOffset = offset + (i.toLong() * INDIRECT_COMMAND_SIZE)
                glDrawElementsIndirect(currentPrimitiveTopology.rawValue, GL_UNSIGNED_INT, commandOffset)
            }
            glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0)
        }
    }

    /**
     * Copies data from one buffer to another.
     *
     * @param srcBuffer The source [Buffer] to copy from.
     * @param dstBuffer The destination [Buffer] to copy to.
     * @param srcOffset The offset to the source data.
     * @param dstOffset The offset to the destination data.
     * @param size The number of elements to copy.
     */
    fun copyBufferToBuffer(srcBuffer: Buffer, dstBuffer: Buffer, srcOffset: Int, dstOffset: Int, size: Int) {
        validation.check {
            // The dedicated copy targets avoid disturbing the array, element or uniform buffer
            // bindings. Both are unbound afterwards.
            glBindBuffer(GL_COPY_READ_BUFFER, srcBuffer.handle.id)
            glBindBuffer(GL_COPY_WRITE_BUFFER, dstBuffer.handle.id)
            // The offsets and size are passed straight through as byte counts.
            glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, srcOffset.toLong(), dstOffset.toLong(), size.toLong())
            glBindBuffer(GL_COPY_READ_BUFFER, 0)
            glBindBuffer(GL_COPY_WRITE_BUFFER, 0)
        }
    }

    /**
     * Copies data from a buffer to an image.
     *
     * @param srcBuffer The source [Buffer] to copy data from.
     * @param dstImage The destination [Texture] to copy data to.
     * @param dstMipLevel The destination mip map level.
     * @param dstWidth The width of the image data being copied.
     * @param dstHeight The height of the image data being copied.
     * @param dstDepth The depth of the image data being copied.
     */
    fun copyBufferToImage(srcBuffer: Buffer, dstImage: Texture, dstMipLevel: Int, dstWidth: Int, dstHeight: Int, dstDepth: Int) {
        validation.check {
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, srcBuffer.handle.id)

            // With the unpack buffer bound, the write reads its data from the source buffer.
            dstImage.write(0, 0, dstMipLevel, 0, 0, 0, dstWidth, dstHeight, dstDepth)

            // The unpack buffer must be unbound. Otherwise later texture uploads from client
            // memory would be read as offsets into this buffer.
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0)
        }
    }

    /**
     * Copies data from an image to a buffer.
     *
     * @param srcImage The source [Texture] to copy data from.
     * @param dstBuffer The destination [Buffer] to copy data to.
     * @param srcX The source x offset.
     * @param srcY The source y offset.
     * @param srcZ The source z offset.
     * @param dstOffset The offset to the destination buffer.
     * @param width The width of the image data being copied.
     * @param height The height of the image data being copied.
     * @param depth The depth of the image data being copied.
     */
    fun copyImageToBuffer(
        srcImage: Texture, dstBuffer: Buffer,
        srcX: Int, srcY: Int, srcZ: Int, dstOffset: Int,
        width: Int, height: Int, depth: Int
    ) {
        validation.check {
            glBindBuffer(GL_PIXEL_PACK_BUFFER, dstBuffer.handle.id)

            // With the pack buffer bound, the read writes into dstBuffer starting at dstOffset,
            // bounded by the buffer's size.
            srcImage.read(
                0, dstOffset.toLong(), dstBuffer.info.size,
                srcImage.info.baseMip,
                srcX, srcY, srcZ, width, height, depth
            )
            // The pack buffer must be unbound. Otherwise later pixel reads would write into this
            // buffer instead of client memory.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0)
        }
    }

    /**
     * Copies data from one image to another.
     *
     * @param srcImage The source [Texture] to copy data from.
     * @param dstImage The destination [Texture] to copy data to.
     * @param srcX The source x offset.
     * @param srcY The source y offset.
     * @param srcZ The source z offset.
     * @param dstX The destination x offset.
     * @param dstY The destination y offset.
     * @param dstZ The destination z offset.
     * @param width The width of the image data being copied.
     * @param height The height of the image data being copied.
     * @param depth The depth of the image data being copied.
     */
    fun copyImageToImage(
        srcImage: Texture, dstImage: Texture,
        srcX: Int, srcY: Int, srcZ: Int,
        dstX: Int, dstY: Int, dstZ: Int,
        width: Int, height: Int, depth: Int
    ) {
        Print.e(TAG) { "Texture-to-texture copy requires a GL 4.0 framebuffer/blit fallback." }

        copyImageToImageViaFramebuffer(
            srcImage, dstImage,
            srcX, srcY, srcZ,
            dstX, dstY, dstZ,
            width, height, depth
        )
    }

    private fun copyImageToImageViaFramebuffer(
        srcImage: Texture, dstImage: Texture,
        srcX: Int, srcY: Int, srcZ: Int,
        dstX: Int, dstY: Int, dstZ: Int,
        width: Int, height: Int, depth: Int
    ) {
        // Only TEXTURE2D copies are handled by this fallback path.
        if (srcImage.info.type != TextureType.TEXTURE2D || dstImage.info.type != TextureType.TEXTURE2D) {
            Print.e(TAG) { "GL 4.0 texture copy currently supports only TEXTURE2D." }
            return
        }

        validation.check {
            // These framebuffers are created for each copy. The finally block deletes them on
            // every exit, including the early return on incomplete status.
            val readFbo = glGenFramebuffers()
            val drawFbo = glGenFramebuffers()

            try {
                // Bind source image into read framebuffer.
                glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo)
                glFramebufferTexture2D(
                    GL_READ_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D,
                    srcImage.handle.id,
                    srcImage.info.baseMip
                )

                // Bind destination image into draw framebuffer.
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFbo)
                glFramebufferTexture2D(
                    GL_DRAW_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D,
                    dstImage.handle.id,
                    dstImage.info.baseMip
                )

                // Both framebuffers must be complete, or the blit would raise a GL error. On
                // failure the copy returns without writing.
                val srcStatus = glCheckFramebufferStatus(GL_READ_FRAMEBUFFER)
                val dstStatus = glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER)

                if (srcStatus != GL_FRAMEBUFFER_COMPLETE || dstStatus != GL_FRAMEBUFFER_COMPLETE) {
                    Print.e(TAG) { "Failed to create framebuffer copy targets." }
                    return
                }

                // The source and destination rectangles have the same size, so nothing is scaled
                // and GL_NEAREST copies texels exactly.
                glBlitFramebuffer(
                    srcX, srcY, srcX + width, srcY + height,
                    dstX, dstY, dstX + width, dstY + height,
                    GL_COLOR_BUFFER_BIT,
                    GL_NEAREST
                )
            } finally {
                // Binding GL_FRAMEBUFFER resets both the read and draw targets to the default
                // framebuffer.
                glBindFramebuffer(GL_FRAMEBUFFER, 0)
                glDeleteFramebuffers(readFbo)
                glDeleteFramebuffers(drawFbo)
            }
        }
    }

    /**
     * Dispatches a compute shader.
     *
     * @param groupsX The number of local workgroups to dispatch in the X dimension.
     * @param groupsY The number of local workgroups to dispatch in the Y dimension.
     * @param groupsZ The number of local workgroups to dispatch in the Z dimension.
     */
    fun dispatch(groupsX: Int, groupsY: Int, groupsZ: Int) {
        Print.e(TAG) { "Compute shaders are not supported by OpenGL 4.0." }
    }

    /**
     * Puts a pipeline memory barrier into the command buffer.
     *
     * @param accessFlags The access flags to check.
     */
    fun pipelineBarrier(accessFlags: Int) {
        // A zero flag value passes silently. Any nonzero value only logs, and no barrier is
        // issued.
        if (accessFlags != 0) {
            Print.e(TAG) { "Memory barriers are not available in OpenGL 4.0." }
        }
    }
}
