/*
 * Drives a GL context directly to check what the backend draws. It covers the draw call variants,
 * offscreen passes with depth and stencil clears, scissor, culling, uniform and texture bindings,
 * shader failure and reload, resize, resource destruction, and the compute calls that GL 4.0
 * lacks. Most tests build a triangle, wrap it in a pipeline, read back the frame, and compare a
 * centre or corner pixel with RED against the BLUE clear colour.
 */
package com.dorvotro.shady

import com.dorvotro.shady.backend.AccessFlag
import com.dorvotro.shady.backend.Binding
import com.dorvotro.shady.backend.BindingInfo
import com.dorvotro.shady.backend.BindingType
import com.dorvotro.shady.backend.ColorAttachment
import com.dorvotro.shady.backend.CommandBuffer
import com.dorvotro.shady.backend.ComputePipelineInfo
import com.dorvotro.shady.backend.CullMode
import com.dorvotro.shady.backend.DepthAttachment
import com.dorvotro.shady.backend.IndexBufferInfo
import com.dorvotro.shady.backend.IndexSize
import com.dorvotro.shady.backend.IndirectBuffer
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.backend.RenderTarget
import com.dorvotro.shady.backend.RenderTargetInfo
import com.dorvotro.shady.backend.SamplerInfo
import com.dorvotro.shady.backend.ShaderInfo
import com.dorvotro.shady.backend.ShaderStage
import com.dorvotro.shady.backend.StencilAttachment
import com.dorvotro.shady.backend.StencilState
import com.dorvotro.shady.backend.CompareOp
import com.dorvotro.shady.backend.TextureFormat
import com.dorvotro.shady.backend.TextureInfo
import com.dorvotro.shady.example.TriangleRenderer
import com.dorvotro.shady.frontend.ShadyContext
import com.dorvotro.std.math.vectors.Float4
import com.dorvotro.std.memory.NativeBuffer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL40.glIsTexture

class DrawTest : GlTest() {
    /**
     * Three x, y corners: (-0.5, -0.5), (0.5, -0.5) and (0, 0.5). The triangle covers the centre
     * of the target but not the pixel at 0, 0.
     */
    private val small = floatArrayOf(-0.5f, -0.5f, 0.5f, -0.5f, 0f, 0.5f)

    @Test
    fun drawDrawIndexedAndDrawIndexedIndirectPutTheTriangleAtTheCentre() = runBlocking {
        val vertices = triangle(corners = small)
        val indices = context.createIndexBuffer(IndexBufferInfo("indices", 3, IndexSize.UNSIGNED_32))
        // Twelve bytes, four for each of the three UNSIGNED_32 indices.
        indices.write(nativeOf(0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0))
        // Twenty bytes hold one GL indexed indirect command of five 32-bit fields. This buffer is
        // created by hand with create instead of through the context.
        val indirect = IndirectBuffer(context, "indirect", 20).apply { create() }
        indirect.write(nativeOf(3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        // copy keeps every other setting from the helper's pipeline and only adds the index
        // buffer.
        val pipeline = pipeline(vertices.handle) { it.copy(indexBuffer = indices.handle) }

        // The plain, indexed and indirect calls must all produce the same pixels from the same
        // pipeline.
        for (call in listOf<(CommandBuffer) -> Unit>(
            { it.draw(3) }, { it.drawIndexed(3, indices = 3) }, { it.drawIndexedIndirect(indirect) }
        )) {
            val pixels = draw(pipeline, call)
            // A red centre and a blue corner show the triangle landed in the middle and the clear
            // colour stayed around it.
            assertEquals(RED, pixels.color(SIZE / 2, SIZE / 2))
            assertEquals(BLUE, pixels.color(0, 0))
        }
    }

    @Test
    fun offscreenPassClearsAndDrawsIntoItsTextureWithDepthClearedEachPass() = runBlocking {
        val color = context.createTexture(TextureInfo("color", width = SIZE, height = SIZE))
        // A separate depth texture in FORMAT_DEPTH24 is the depth attachment for the target.
        val depth = context.createTexture(TextureInfo("depth", width = SIZE, height = SIZE, format = TextureFormat.FORMAT_DEPTH24))
        // The target clears to green, which tells its pixels apart from the swapchain's blue.
        val target = context.createRenderTarget(RenderTargetInfo(
            "target", width = SIZE, height = SIZE,
            colorAttachments = listOf(ColorAttachment(color.handle, clearColor = Float4(0f, 1f, 0f, 1f))),
            depthAttachment = DepthAttachment(depth.handle, enabled = true)
        ))
        val pipeline = pipeline(triangle(corners = small).handle)
        // RGBA8 readback memory: four bytes for each of the SIZE × SIZE pixels.
        val pixels = NativeBuffer(SIZE * SIZE * 4)
        // The second pass draws at the same depth, so it shows only if the pass cleared depth.
        repeat(2) {
            // Both passes render into the offscreen target, so the swapchain plays no part in the
            // result.
            frame { cmd ->
                cmd.beginRenderPass(target.handle, 0)
                cmd.setRenderPipeline(pipeline, 0)
                cmd.draw(3)
                cmd.endRenderPass()
            }
            // Reads the colour texture itself, which checks what the offscreen pass wrote.
            color.read(0, pixels, width = SIZE, height = SIZE)
            assertEquals(RED, pixels.buffer!!.color(SIZE / 2, SIZE / 2))
            // Green in the corner means each pass cleared to the attachment's own clearColor.
            assertEquals(GREEN, pixels.buffer!!.color(0, 0))
        }
    }

    @Test
    fun stencilIsClearedToTheAttachmentValue() = runBlocking {
        // With EQUAL and reference 1, a fragment passes only where the stencil buffer holds 1.
        val pipeline = pipeline(triangle().handle) {
            it.copy(stencilState = StencilState(enabled = true, compareOp = CompareOp.EQUAL, reference = 1))
        }
        // Trace: a clear value of 0 fails the EQUAL test, so the blue clear stays; a clear value
        // of 1 passes, so the triangle draws red.
        for ((clearValue, expected) in listOf(0 to BLUE, 1 to RED)) {
            // A fresh target is built for each clear value and created directly instead of through
            // the context, so it needs no name.
            val target = RenderTarget(context, RenderTargetInfo(
                isSwapchain = true, width = SIZE, height = SIZE,
                colorAttachments = listOf(ColorAttachment(clearColor = Float4(0f, 0f, 1f, 1f))),
                stencilAttachment = StencilAttachment(enabled = true, stencilClearValue = clearValue)
            ))
            val pixels = frame { cmd ->
                cmd.beginRenderPass(target.handle, 0)
                cmd.setRenderPipeline(pipeline, 0)
                cmd.draw(3)
                cmd.endRenderPass()
            }
            assertEquals(expected, pixels.color(SIZE / 2, SIZE / 2))
        }
    }

    @Test
    fun scissorOfZeroSizeIsOffAndAnyOtherClips() = runBlocking {
        val vertices = triangle().handle
        // Half the width keeps only the left part. Column 50 has to fall outside it, where the
        // clear stays blue.
        val clippedPipeline = pipeline(vertices, name = "clipped") { it.copy(scissorWidth = SIZE / 2, scissorHeight = SIZE) }
        val clipped = draw(clippedPipeline)
        assertEquals(RED, clipped.color(10, 10))
        assertEquals(BLUE, clipped.color(50, 10))
        // A zero width alone turns scissoring off, even with a full height, so column 50 is drawn
        // red.
        val wholePipeline = pipeline(vertices, name = "whole") { it.copy(scissorWidth = 0, scissorHeight = SIZE) }
        val whole = draw(wholePipeline)
        assertEquals(RED, whole.color(50, 10))
        // A new pass clears the whole target, whatever scissor the last pipeline left.
        val cleared = frame { cmd ->
            cmd.beginSwapchainPass()
            cmd.setRenderPipeline(wholePipeline, 0)
            cmd.draw(3)
            // The clipped pipeline is set but nothing is drawn, which leaves its scissor as the
            // state in force when the pass ends.
            cmd.setRenderPipeline(clippedPipeline, 0)
            cmd.endSwapchainPass()
            // This second, empty pass decides the result: its clear must reach column 50 despite
            // that leftover scissor.
            cmd.beginSwapchainPass()
            cmd.endSwapchainPass()
        }
        assertEquals(BLUE, cleared.color(50, 10))
    }

    @Test
    fun cullModeNoneDrawsFrontCullsTheCounterClockwiseTriangle() = runBlocking {
        val vertices = triangle().handle
        // triangle() is wound counter-clockwise, which counts as front under the default
        // FrontFace. So FRONT culls it while NONE and BACK keep it.
        assertEquals(RED, draw(pipeline(vertices, name = "none")).color(10, 10))
        assertEquals(BLUE, draw(pipeline(vertices, name = "front") { it.copy(cullMode = CullMode.FRONT) }).color(10, 10))
        assertEquals(RED, draw(pipeline(vertices, name = "back") { it.copy(cullMode = CullMode.BACK) }).color(10, 10))
    }

    @Test
    fun uniformBufferAndSampledTextureReachTheFragmentShader() = runBlocking {
        val vertices = triangle().handle
        // Under std140 the block holds one vec4, 16 bytes, which matches the uniform buffer's
        // size.
        val tint = shader(ShaderStage.FRAGMENT, "#version 400 core\nlayout(std140) uniform Tint { vec4 tint; };\nout vec4 color;\nvoid main() { color = tint; }")
        val ubo = context.createUniformBuffer("tint", 16)
        val uboLayout = context.createBindingLayout(BindingInfo("uboLayout", listOf(Binding(BindingType.UNIFORM_BUFFER, 0, 0, 0, 1, ubo.handle))))
        val uboPipeline = pipeline(vertices, tint, "uboPipeline") { it.copy(bindingLayouts = listOf(uboLayout.handle)) }
        // New data written between draws changes the output without building a new pipeline.
        ubo.write(nativeOf(floatArrayOf(0f, 1f, 0f, 1f)))
        assertEquals(GREEN, draw(uboPipeline).color(10, 10))
        ubo.write(nativeOf(floatArrayOf(1f, 0f, 0f, 1f)))
        assertEquals(RED, draw(uboPipeline).color(10, 10))

        // Samples the middle of the texture, which for a 1 by 1 texture is its only texel.
        val sample = shader(ShaderStage.FRAGMENT, "#version 400 core\nuniform sampler2D tex;\nout vec4 color;\nvoid main() { color = texture(tex, vec2(0.5)); }")
        val texture = context.createTexture(TextureInfo("texture", width = 1, height = 1))
        // One texel of four RGBA8 bytes.
        texture.write(0, nativeOf(0, 255, 0, 255), width = 1, height = 1)
        // The texture alone has no complete mipmap chain to sample; the sampler's filter makes it so.
        val sampler = context.createSampler(SamplerInfo("sampler"))
        // The texture and the sampler are bound through one layout, so the shader's sampler2D gets
        // both.
        val textureLayout = context.createBindingLayout(BindingInfo("textureLayout", listOf(
            Binding(BindingType.TEXTURE, 0, 0, 0, 1, texture.handle),
            Binding(BindingType.SAMPLER, 0, 0, 0, 1, sampler.handle)
        )))
        val texturePipeline = pipeline(vertices, sample, "texturePipeline") { it.copy(bindingLayouts = listOf(textureLayout.handle)) }
        assertEquals(GREEN, draw(texturePipeline).color(10, 10))
    }

    @Test
    fun failedShaderLogsAndLeavesNoIdAndReloadShaderTakesTheEditedFile() = runBlocking {
        val vertices = triangle().handle
        // lateinit lets the shader be assigned inside the logging lambda and then used outside it.
        lateinit var failed: com.dorvotro.shady.backend.Shader
        val log = logged { runBlocking { failed = shader(ShaderStage.VERTEX, "not glsl") } }
        // Matches Shader.create: a failed compile deletes the shader and leaves the id at 0.
        assertEquals(0, failed.handle.id)
        assertTrue(log.any { it.startsWith("Failed to compile") })
        val broken = pipeline(vertices, failed, "broken") { it.copy(vertexShader = failed.handle) }
        // A pipeline built on the failed shader ends up with no GL program.
        assertEquals(0, broken.handle.program)

        val file = source("#version 400 core\nout vec4 color;\nvoid main() { color = vec4(1, 0, 0, 1); }")
        val info = ShaderInfo("edited", ShaderStage.FRAGMENT, file.path)
        // reloadShader returns the shader, so the pipeline can be built on it straight away.
        val pipeline = pipeline(vertices, context.reloadShader(info))
        assertEquals(RED, draw(pipeline).color(10, 10))
        file.writeText(file.readText().replace("vec4(1, 0, 0, 1)", "vec4(0, 1, 0, 1)"))
        // The shader's create re-reads the edited file, and pipeline.reload rebuilds the pipeline
        // with the recompiled shader.
        context.reloadShader(info)
        pipeline.reload()
        assertEquals(GREEN, draw(pipeline).color(10, 10))
    }

    @Test
    fun resizeSetsTheViewportOfTheNextFrame() = runBlocking {
        val renderer = TriangleRenderer()
        context.addRenderer(renderer)
        renderer.create(context)
        // Renders frame 0 with dt 0.0 through the same path the renderer takes in a running app.
        val render = { frame { cmd -> renderer.render(context, cmd, 0, 0.0) } }
        val before = render()
        // Before the resize the triangle covers the centre, so the centre and the corner differ.
        assertNotEquals(before.color(0, 0), before.color(SIZE / 2, SIZE / 2))
        // Shrinks the viewport to a SIZE/2 by SIZE/2 square at origin 0, 0.
        context.resize(0, 0, SIZE / 2, SIZE / 2)
        // The triangle now stands in the lower left quarter.
        val after = render()
        // SIZE/4, SIZE/4 is now the middle of the viewport and so holds the triangle. The old
        // centre is outside the new viewport and matches the clear corner.
        assertNotEquals(after.color(0, 0), after.color(SIZE / 4, SIZE / 4))
        assertEquals(after.color(0, 0), after.color(SIZE / 2, SIZE / 2))
    }

    @Test
    fun destroyResourceAndReloadDestroyAndRecreateCachedResources() = runBlocking {
        val file = source("#version 400 core\nout vec4 color;\nvoid main() { color = vec4(1, 0, 0, 1); }")
        // Cached under the name cachedFragment, so context.reload and destroyResource can find it
        // again.
        val fragment = context.reloadShader(ShaderInfo("cachedFragment", ShaderStage.FRAGMENT, file.path))
        val pipeline = pipeline(triangle().handle, fragment)
        assertEquals(RED, draw(pipeline).color(10, 10))
        file.writeText(file.readText().replace("vec4(1, 0, 0, 1)", "vec4(0, 1, 0, 1)"))
        // The context's reload recreates its cached resources, so the fragment shader re-reads the
        // edited file and turns green.
        context.reload()
        // The vertex data is written again, as a renderer does when the context recreates it.
        triangle()
        assertEquals(GREEN, draw(pipeline).color(10, 10))

        // Destroys by name; afterwards the pipeline's program is 0.
        context.destroyResource("pipeline")
        assertEquals(0, pipeline.handle.program)
        // Building the pipeline again gives a different object from the destroyed one.
        assertNotEquals(pipeline, pipeline(triangle().handle, fragment))

        // A separate context with depth enabled, so its swapchain target owns both a colour
        // texture and a depth texture.
        val depthContext = ShadyContext(RenderContextInfo(width = SIZE, height = SIZE, enableDepth = true)).apply { create() }
        val textures = depthContext.swapchainTarget!!.info.let { listOf(it.colorAttachments[0].texture!!, it.depthAttachment.texture!!) }
        val ids = textures.map { it.id }
        assertTrue(ids.all { glIsTexture(it) })
        // Destroying the context must reset both texture ids to 0 and delete them on the GL side,
        // which glIsTexture then confirms.
        depthContext.destroy()
        assertEquals(listOf(0, 0), textures.map { it.id })
        assertFalse(ids.any { glIsTexture(it) })
    }

    @Test
    fun computeAndBarrierCallsLogThatGl40LacksThemAndChangeNothing() = runBlocking {
        val pipeline = pipeline(triangle().handle)
        // Created on a GL 4.0 context, which has no compute stage.
        val compute = context.createComputePipeline(ComputePipelineInfo("compute"))
        lateinit var pixels: java.nio.ByteBuffer
        val log = logged {
            pixels = draw(pipeline) { cmd ->
                cmd.draw(3)
                cmd.beginComputePass()
                cmd.setComputePipeline(compute, 0)
                cmd.dispatch(1, 1, 1)
                cmd.endComputePass()
                cmd.pipelineBarrier(AccessFlag.SHADER_WRITE.rawValue)
                cmd.pipelineBarrier(AccessFlag.NONE.rawValue)
            }
        }
        // Exactly four messages across the compute and barrier calls mention OpenGL 4.0.
        assertEquals(4, log.count { "OpenGL 4.0" in it })
        // The triangle drawn before the compute calls is still red, so those calls changed nothing
        // in the frame.
        assertEquals(RED, pixels.color(10, 10))
    }
}
