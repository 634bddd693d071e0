/*
 * Runs an OpenGL 4.0 context through LWJGL. create loads the GL capabilities and installs an ARB
 * debug-output callback that logs each driver message. destroy releases the swapchain textures and
 * target, unhooks and frees that callback, then waits on glFinish. Each frame index owns one
 * primary CommandBuffer: beginFrame resets it and endFrame submits it, with the default
 * framebuffer bound around both. createSwapchainTarget builds the swapchain RenderTarget and keeps
 * its depth texture on the context so destroy can release it.
 */
package com.dorvotro.shady.backend

import com.dorvotro.print.Print
import com.dorvotro.std.memory.NativeBuffer
import org.lwjgl.opengl.ARBDebugOutput
import org.lwjgl.opengl.ARBFramebufferObject
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL40
import org.lwjgl.opengl.GLDebugMessageARBCallback
import org.lwjgl.system.MemoryUtil

open class RenderContext(val info: RenderContextInfo) : Resource {
    val handle = RenderContextHandle()
    /**
     * There is one buffer per frame index. With frameCount 2, frames 0 and 1 map to buffers, while
     * frame 2 makes beginFrame return null and endFrame return at once.
     */
    private val primaryCommandBuffers = List(info.frameCount) {
        CommandBuffer(this, CommandBufferHandle())
    }
    private val validation = GLValidation(TAG, info.isDebug)
    var swapchainTarget: RenderTarget? = null
    internal var swapchainColorTexture: Texture? = null
    internal var swapchainDepthTexture: Texture? = null
    // The debug callback's native stub, unset and freed in destroy.
    private var debugCallback: GLDebugMessageARBCallback? = null

    override suspend fun create() {
        // setup capability
        val capabilities = GL.createCapabilities()
        // Without 4.0, create returns before the debug callback is set, so debugCallback stays
        // null and destroy skips the unhook.
        if (capabilities.OpenGL40.not()) {
            Print.e(TAG, "OpenGL 4.0 is not supported for current device!")
            return
        }

        // add debug callback
        if (capabilities.GL_ARB_debug_output) {
            // The callback is stored in debugCallback so destroy can detach it and free its native
            // stub. The trailing 0 is the user parameter, which the lambda ignores.
            ARBDebugOutput.glDebugMessageCallbackARB(GLDebugMessageARBCallback.create { source, type, id, severity, sizeBytes, address, _ ->
                if (sizeBytes > 0 && address != 0L) {
                    val error = MemoryUtil.memUTF8(address, sizeBytes)
                    Print.e(TAG, "[${source}][${type}][${severity}] Error happens for id=${id}\n$error")
                } else {
                    Print.e(TAG, "[${source}][${type}][${severity}] Error happens for id=${id}")
                }
            }.also { debugCallback = it }, 0)
        } else {
            Print.w(TAG, "Debug validation overlay is absent for this device!")
        }
    }

    override suspend fun destroy() {
        destroySwapchainRenderTarget()
        debugCallback?.let {
            // The callback is detached from GL before free, so the driver is never left holding a
            // freed stub.
            ARBDebugOutput.glDebugMessageCallbackARB(null, 0)
            it.free()
        }
        debugCallback = null
        validation.check {
            // glFinish blocks until every queued GL command has completed, before destroy returns.
            GL40.glFinish()
        }
    }

    private suspend fun destroySwapchainRenderTarget() {
        validation.check {
            swapchainColorTexture?.destroy()
            swapchainDepthTexture?.destroy()
            swapchainTarget?.destroy()
            swapchainTarget = null
        }
    }

    suspend fun flushInfo() {
        // no-op
    }

    open suspend fun resize(x: Int, y: Int, width: Int, height: Int) {
        validation.check {
            // Binding framebuffer 0 first means resize always leaves the default framebuffer
            // bound.
            GL40.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, 0)
            GL40.glViewport(x, y, width, height)
        }
    }

    open suspend fun setSurface(surface: SurfaceHandle?) {
        // no-op
    }

    suspend fun beginFrame(frame: Int): CommandBuffer? {
        if (info.isDebug) {
        }
        validation.check {
            GL40.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, 0)
        }
        // The buffer is reset before it is returned, so the caller records into an emptied buffer.
        return primaryCommandBuffers.getOrNull(frame)?.apply {
            reset()
        }
    }

    suspend fun endFrame(frame: Int) {
        val commandBuffer = primaryCommandBuffers.getOrNull(frame) ?: return
        // It is submitted before framebuffer 0 is rebound, so the next frame starts on the default
        // framebuffer.
        commandBuffer.submit()
        if (info.isDebug) {
        }
        validation.check {
            GL40.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, 0)
        }
    }

    suspend fun readFrame(
        frame: Int,
        x: Int, y: Int, width: Int, height: Int,
        textureFormat: TextureFormat,
        pixels: NativeBuffer
    ) {
        validation.check {
            // This reads from whichever framebuffer is bound for reading, and a null buffer means
            // nothing is read. The buffer must hold width times height pixels in the given format
            // and type.
            pixels.buffer?.let { buffer ->
                GL40.glReadPixels(
                    x, y, width, height,
                    textureFormat.colorFormat, textureFormat.pixelType,
                    buffer
                )
            }
        }
    }

    companion object {
        private const val TAG = "GLRenderContext"
    }
}

suspend fun RenderContext.createSwapchainTarget() {
    val swapchainInfo = info.createSwapchainInfo(this)

    // The depth texture is created only when the swapchain info supplies one, but enabled still
    // follows info.enableDepth either way. It is kept so that destroy deletes it.
    val targetInfo = RenderTargetInfo(
        isSwapchain = true,
        width = this.info.width,
        height = this.info.height,
        colorAttachments = listOf(swapchainInfo.colorAttachment),
        depthAttachment = DepthAttachment(
            texture = swapchainInfo.depthTextureInfo?.let { Texture(this, it).apply { create() }.also { swapchainDepthTexture = it }.handle },
            enabled = this.info.enableDepth
        )
    )

    // The target is created only after the depth texture exists, so its handle is ready in
    // targetInfo.
    val target = RenderTarget(
        context = this,
        info = targetInfo
    ).apply { create() }

    swapchainTarget = target
}
