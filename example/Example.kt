/*
 * Runs a demo that draws a triangle with one colour per corner through the GL backend, lays
 * Compose text and an FPS overlay on top, and prints every input and window event. main picks the
 * host. ExampleApp's init registers TriangleRenderer and PrintingListener before the app runs. The
 * renderer's create builds the shaders, vertex data and pipeline, and render records one swapchain
 * pass per frame. resize edits the pipeline's viewport in place, and destroy removes resources by
 * the names they were created under, so those names must stay in step.
 */
package com.dorvotro.shady.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvotro.shady.backend.Attribute
import com.dorvotro.shady.backend.CommandBuffer
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.backend.RenderPipeline
import com.dorvotro.shady.backend.RenderPipelineInfo
import com.dorvotro.shady.backend.ShaderInfo
import com.dorvotro.shady.backend.ShaderStage
import com.dorvotro.shady.backend.VertexBufferInfo
import com.dorvotro.shady.core.ShadyApp
import com.dorvotro.shady.core.ShadyMain
import com.dorvotro.shady.core.ShadySwingMain
import com.dorvotro.shady.core.addFpsNode
import com.dorvotro.shady.event.EventListener
import com.dorvotro.shady.event.KeyCode
import com.dorvotro.shady.event.MouseCode
import com.dorvotro.shady.frontend.ShadyContext
import com.dorvotro.shady.frontend.ShadyRenderer
import com.dorvotro.std.math.vectors.Float4
import com.dorvotro.std.memory.NativeBuffer

/** Starts the example in a Compose window, or in a Swing frame when given "swing". */
fun main(args: Array<String>) {
    // Any first argument other than "swing", or none at all, takes the Compose host.
    if (args.firstOrNull() == "swing") ShadySwingMain { ExampleApp() } else ShadyMain { ExampleApp() }
}

/**
 * The clearColor fills every swapchain pixel the triangle does not cover.
 */
class ExampleApp : ShadyApp(
    RenderContextInfo(applicationName = "Shady Example", clearColor = Float4(0.1f, 0.1f, 0.3f, 1f))
) {
    init {
        // Registered in init, so the renderer is in place before the app's first frame.
        addRenderer(TriangleRenderer())
        // eventListeners is internal to the module; PrintingListener is a single object, so every
        // app that adds it shares the same instance.
        window.eventListeners.add(PrintingListener)
    }

    @Composable
    override fun BoxScope.onUpdateCompose() {
        BasicText(
            "Hello from Shady",
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            style = TextStyle(color = Color.White, fontSize = 24.sp)
        )
        // fillMaxSize gives the FPS node the whole window to draw in, and rememberTextMeasurer
        // keeps one measurer across recompositions.
        Box(
            Modifier.fillMaxSize().addFpsNode(fpsDrawNode, rememberTextMeasurer())
        )
    }

    /**
     * Only logs; the renderer frees its own GPU resources in its destroy.
     */
    override fun onDestroy() {
        println("ExampleApp: destroyed")
    }
}

/** Draws one triangle with a colour per vertex into the swapchain pass. */
class TriangleRenderer : ShadyRenderer {
    /**
     * Set only in create; a render or resize before create throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pipeline: RenderPipeline

    override suspend fun create(context: ShadyContext) {
        // The names given here are the keys that destroy passes to destroyResource.
        val vertexShader = context.createShader(ShaderInfo("triangleVert", ShaderStage.VERTEX, "example/shaders/triangle.vert"))
        val fragmentShader = context.createShader(ShaderInfo("triangleFrag", ShaderStage.FRAGMENT, "example/shaders/triangle.frag"))
        // Position and colour, both vec3, interleaved.
        val vertices = context.createVertexBuffer(
            VertexBufferInfo("triangleVertices", listOf(Attribute(location = 0), Attribute(location = 1)), 3)
        )
        // The staging memory is sized from the GPU buffer's own info, so the later write copies a
        // matching number of bytes.
        val data = NativeBuffer(vertices.info.size)
        // Each row is x, y, z followed by r, g, b, which matches the interleaved layout above. The
        // corners are bottom-left red at (-0.6, -0.6), bottom-right green at (0.6, -0.6) and the
        // blue apex at (0, 0.6). buffer!! throws if the NativeBuffer has no memory.
        data.buffer!!.asFloatBuffer().put(
            floatArrayOf(
                -0.6f, -0.6f, 0f, 1f, 0f, 0f,
                0.6f, -0.6f, 0f, 0f, 1f, 0f,
                0f, 0.6f, 0f, 0f, 0f, 1f,
            )
        )
        // The data is written to the GPU buffer before free; freeing first would leave nothing to
        // copy.
        vertices.write(data)
        data.free()
        // The viewport starts at the context's size at create time; after that, only resize
        // changes it.
        pipeline = context.createRenderPipeline(
            RenderPipelineInfo(
                name = "trianglePipeline",
                vertexShader = vertexShader.handle,
                fragmentShader = fragmentShader.handle,
                vertexBuffer = vertices.handle,
                viewportWidth = context.info.width.toFloat(),
                viewportHeight = context.info.height.toFloat()
            )
        )
    }

    override suspend fun render(context: ShadyContext, cmd: CommandBuffer, frame: Int, dt: Double) {
        // Every draw must fall between beginSwapchainPass and endSwapchainPass.
        cmd.beginSwapchainPass()
        cmd.setRenderPipeline(pipeline, frame)
        // Three vertices under the default TRIANGLE_LIST make exactly one triangle.
        cmd.draw(3)
        cmd.endSwapchainPass()
    }

    /**
     * Changes the pipeline's mutable info in place and builds nothing new, so the next frame uses
     * the new viewport. For example, resize(0, 0, 24, 16) squeezes the triangle into a 24 by 16
     * corner.
     */
    override suspend fun resize(x: Int, y: Int, width: Int, height: Int) {
        pipeline.info.viewportX = x.toFloat()
        pipeline.info.viewportY = y.toFloat()
        pipeline.info.viewportWidth = width.toFloat()
        pipeline.info.viewportHeight = height.toFloat()
    }

    override suspend fun destroy(context: ShadyContext) {
        // These names must match the ones used in create. The pipeline is destroyed first, ahead
        // of the buffer and shaders it refers to.
        listOf("trianglePipeline", "triangleVertices", "triangleVert", "triangleFrag").forEach {
            context.destroyResource(it)
        }
    }
}

/** Prints each input and window event. */
object PrintingListener : EventListener {
    /**
     * Each callback is an expression body that returns println's Unit. The repeat flags are not
     * printed.
     */
    override fun onKeyTyped(char: Char) = println("key typed: $char")
    override fun onKeyPressed(keyCode: KeyCode, repeat: Boolean) = println("key pressed: $keyCode")
    override fun onKeyReleased(keyCode: KeyCode) = println("key released: $keyCode")
    override fun onMousePressed(mouseCode: MouseCode, repeat: Boolean) = println("mouse pressed: $mouseCode")
    override fun onMouseReleased(mouseCode: MouseCode) = println("mouse released: $mouseCode")
    override fun onMouseMove(x: Float, y: Float) = println("mouse moved: $x, $y")
    override fun onMouseScroll(x: Float, y: Float) = println("mouse scrolled: $x, $y")
    override fun onWindowMoved(x: Int, y: Int) = println("window moved: $x, $y")
    override fun onWindowResized(width: Int, height: Int) = println("window resized: $width x $height")
    override fun onWindowClosed() = println("window closed")
}
