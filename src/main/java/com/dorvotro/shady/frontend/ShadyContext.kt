/*
 * Adds a name-keyed resource cache and an ordered list of renderers to a render context. Lifecycle
 * and frame calls fan out to the renderers under one mutex. Create runs the base setup and the
 * swapchain target before the renderers, and destroy shuts the renderers down before the base.
 * Each create method returns the cached entry of the requested type, or builds, creates and stores
 * a new one. Reload destroys the cached resources, cycles the context, then recreates the same
 * resource objects.
 */
package com.dorvotro.shady.frontend

import com.dorvotro.shady.backend.BindingInfo
import com.dorvotro.shady.backend.BindingLayout
import com.dorvotro.shady.backend.Buffer
import com.dorvotro.shady.backend.BufferInfo
import com.dorvotro.shady.backend.CommandBuffer
import com.dorvotro.shady.backend.CommandBufferHandle
import com.dorvotro.shady.backend.ComputePipeline
import com.dorvotro.shady.backend.ComputePipelineInfo
import com.dorvotro.shady.backend.IndexBuffer
import com.dorvotro.shady.backend.IndexBufferInfo
import com.dorvotro.shady.backend.RenderContext
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.backend.RenderPipeline
import com.dorvotro.shady.backend.RenderPipelineInfo
import com.dorvotro.shady.backend.RenderTarget
import com.dorvotro.shady.backend.RenderTargetInfo
import com.dorvotro.shady.backend.Resource
import com.dorvotro.shady.backend.Sampler
import com.dorvotro.shady.backend.SamplerInfo
import com.dorvotro.shady.backend.Shader
import com.dorvotro.shady.backend.ShaderInfo
import com.dorvotro.shady.backend.StorageBuffer
import com.dorvotro.shady.backend.SurfaceHandle
import com.dorvotro.shady.backend.Texture
import com.dorvotro.shady.backend.TextureInfo
import com.dorvotro.shady.backend.UniformBuffer
import com.dorvotro.shady.backend.VertexBuffer
import com.dorvotro.shady.backend.VertexBufferInfo
import com.dorvotro.shady.backend.createSwapchainTarget
import com.dorvotro.std.memory.MemoryLayout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * High-level render context with resource cache and renderer list.
 *
 * Extends [RenderContext] with:
 * - A [MutableMap] of named [Resource] objects (cache by name, survive reload).
 * - A [MutableList] of [ShadyRenderer]s called in order each frame.
 * - Mutex-guarded renderer list for safe concurrent add/remove.
 * - [reload] that destroys and recreates all cached resources along with the context.
 */
class ShadyContext(info: RenderContextInfo) : RenderContext(info) {

    /**
     * Keyed by resource name. Within this class, entries leave only through destroyResource, or by
     * being overwritten when a name is reused for another type.
     */
    private val resources: MutableMap<String, Resource> = mutableMapOf()
    /**
     * List order is the order in which renderers are created, rendered and resized. The same
     * renderer may be added twice and then runs once per entry.
     */
    private val renderers: MutableList<ShadyRenderer> = mutableListOf()
    /**
     * Guards the renderer list. The kotlinx Mutex is not reentrant, so renderer callbacks must not
     * call the add or remove methods, resize or setSurface on this context, or they suspend
     * forever.
     */
    private val mutex = Mutex()

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    override suspend fun create() {
        super.create()
        createSwapchainTarget()
        // Only renderers already in the list get create here; one added later stays uncreated
        // until the next create or reload.
        mutex.withLock { renderers.forEach { it.create(this) } }
    }

    override suspend fun destroy() {
        // Renderers are destroyed before the base context, the reverse of the order in create.
        mutex.withLock { renderers.forEach { it.destroy(this) } }
        super.destroy()
    }

    // ─── Frame ────────────────────────────────────────────────────────────────

    /** Drive one complete frame: begin → render all → end. */
    suspend fun renderFrame(frame: Int, dt: Double) {
        // A null command buffer skips the frame entirely, and endFrame is not called for it.
        val cmd = beginFrame(frame) ?: return
        try {
            mutex.withLock {
                renderers.forEach { it.render(this, cmd, frame, dt) }
            }
        } finally {
            // Runs even when a renderer throws, so a begun frame is ended before the exception
            // propagates.
            endFrame(frame)
        }
    }

    // ─── Reload ───────────────────────────────────────────────────────────────

    override suspend fun reload() {
        // Resources are destroyed while the context they were built on still exists. They are
        // recreated only after create rebuilds it, so callers keep the same objects and names.
        resources.values.forEach { it.destroy() }
        // Through destroy and create, every listed renderer also gets its destroy and create calls
        // again.
        destroy()
        create()
        resources.values.forEach { it.create() }
    }

    // ─── Resize ───────────────────────────────────────────────────────────────

    override suspend fun resize(x: Int, y: Int, width: Int, height: Int) {
        mutex.withLock {
            // Renderers receive the new size before info and the swapchain target are updated, so
            // info still holds the old width and height while they run.
            renderers.forEach { it.resize(x, y, width, height) }
            info.width  = width
            info.height = height
            swapchainTarget?.resize(width, height)
            super.resize(x, y, width, height)
        }
    }

    // ─── Surface ──────────────────────────────────────────────────────────────

    override suspend fun setSurface(surface: SurfaceHandle?) {
        // Holding the mutex keeps a surface change from landing in the middle of a frame's
        // renderer pass.
        mutex.withLock {
            info.surface = surface
            super.setSurface(surface)
        }
    }

    // ─── Resource cache ───────────────────────────────────────────────────────

    /** The resource cached under name, or a new one from make, created and cached under name. */
    private suspend inline fun <reified T : Resource> cached(name: String, make: () -> T): T =
        resources[name] as? T ?: make().also { it.create(); resources[name] = it }

    /**
     * Like every create method below, a cache hit returns the stored object and ignores the new
     * info: two calls with info named "a" yield the first instance. If "a" holds another type, a
     * new object replaces it.
     */
    suspend fun createBindingLayout(info: BindingInfo): BindingLayout =
        cached(info.name) { BindingLayout(this, info) }

    /**
     * memoryLayout matters only on a cache miss.
     */
    suspend fun createBuffer(info: BufferInfo, memoryLayout: MemoryLayout = MemoryLayout.KOTLIN): Buffer =
        cached(info.name) { Buffer(this, info, memoryLayout) }

    suspend fun createTexture(info: TextureInfo): Texture =
        cached(info.name) { Texture(this, info) }

    suspend fun createShader(info: ShaderInfo): Shader =
        cached(info.name) { Shader(this, info) }

    suspend fun createSampler(info: SamplerInfo): Sampler =
        cached(info.name) { Sampler(this, info) }

    suspend fun createRenderTarget(info: RenderTargetInfo): RenderTarget =
        cached(info.name) { RenderTarget(this, info) }

    suspend fun createRenderPipeline(info: RenderPipelineInfo): RenderPipeline =
        cached(info.name) { RenderPipeline(this, info) }

    suspend fun createComputePipeline(info: ComputePipelineInfo): ComputePipeline =
        cached(info.name) { ComputePipeline(this, info) }

    suspend fun createVertexBuffer(info: VertexBufferInfo): VertexBuffer =
        cached(info.name) { VertexBuffer(this, info) }

    suspend fun createIndexBuffer(info: IndexBufferInfo): IndexBuffer =
        cached(info.name) { IndexBuffer(this, info) }

    /**
     * Cached by name alone, so a second call with the same name but a different sizeBytes returns
     * the earlier buffer at its original size.
     */
    suspend fun createUniformBuffer(name: String, sizeBytes: Int): UniformBuffer =
        cached(name) { UniformBuffer(this, name, sizeBytes) }

    suspend fun createStorageBuffer(name: String, sizeBytes: Int): StorageBuffer =
        cached(name) { StorageBuffer(this, name, sizeBytes) }

    /**
     * Never cached: each call builds and creates a fresh command buffer, and reload does not touch
     * it.
     */
    suspend fun createCommandBuffer(
        handle: CommandBufferHandle = CommandBufferHandle(),
    ): CommandBuffer =
        CommandBuffer(this, handle).also { it.create() }

    suspend fun destroyResource(name: String) {
        // An unknown name does nothing; a found resource leaves the map before it is destroyed.
        resources.remove(name)?.destroy()
    }

    /**
     * Hot-reload a shader: a cached shader is reloaded in place; otherwise a
     * new shader is created and stored in the cache under its name.
     */
    suspend fun reloadShader(info: ShaderInfo): Shader {
        // A different resource type under this name fails the cast and is overwritten below.
        val existing = resources[info.name] as? Shader
        if (existing != null) {
            // Reloads in place, so holders of the returned reference see the new shader; only
            // info.name is used on this path.
            existing.reload()
            return existing
        }
        return Shader(this, info).also {
            it.create()
            resources[info.name] = it
        }
    }

    // ─── Renderer list ────────────────────────────────────────────────────────

    suspend fun addRenderer(renderer: ShadyRenderer) { mutex.withLock { renderers.add(renderer) } }
    /**
     * Added renderers get no create call here and take part from the next frame.
     */
    suspend fun addRenderers(renderers: Array<ShadyRenderer>) { mutex.withLock { this.renderers.addAll(renderers) } }
    suspend fun removeRenderer(renderer: ShadyRenderer) { mutex.withLock { renderers.remove(renderer) } }
    /**
     * removeAll with a set drops every occurrence of each listed renderer, while removeRenderer
     * removes only the first. Neither method calls destroy.
     */
    suspend fun removeRenderers(renderers: Array<ShadyRenderer>) { mutex.withLock { this.renderers.removeAll(renderers.toSet()) } }
}
