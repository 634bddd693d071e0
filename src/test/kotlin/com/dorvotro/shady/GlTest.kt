/*
 * Provides shared scaffolding for the GL tests: helpers that fill native buffers, read RGBA pixels
 * and capture log messages. It also provides an abstract base class whose window and context are
 * created before each test and destroyed after it. Subclasses build shaders, a vertex buffer and a
 * pipeline through its suspend helpers. They then call draw or frame, which record one frame and
 * read the window's pixels back into a ByteBuffer that color indexes.
 */
package com.dorvotro.shady

import com.dorvotro.print.Logger
import com.dorvotro.print.Print
import com.dorvotro.shady.backend.Attribute
import com.dorvotro.shady.backend.BindingLayoutHandle
import com.dorvotro.shady.backend.BufferHandle
import com.dorvotro.shady.backend.CommandBuffer
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.backend.RenderPipeline
import com.dorvotro.shady.backend.RenderPipelineInfo
import com.dorvotro.shady.backend.Shader
import com.dorvotro.shady.backend.ShaderInfo
import com.dorvotro.shady.backend.ShaderStage
import com.dorvotro.shady.backend.TextureFormat
import com.dorvotro.shady.backend.VertexBuffer
import com.dorvotro.shady.backend.VertexBufferInfo
import com.dorvotro.shady.core.ShadyApp
import com.dorvotro.std.math.vectors.Float4
import com.dorvotro.std.memory.NativeBuffer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

/**
 * Colours are RGBA lists in 0 to 255, the form color returns, so they compare directly with read
 * pixels.
 */
val RED = listOf(255, 0, 0, 255)
val GREEN = listOf(0, 255, 0, 255)
val BLUE = listOf(0, 0, 255, 255)

/**
 * SIZE is the width and height of the window, the viewport and the read-back image alike.
 */
const val SIZE = 64

/** RGBA bytes of pixel x, y of a SIZE x SIZE image. */
fun ByteBuffer.color(x: Int, y: Int): List<Int> = (0..3).map { get((y * SIZE + x) * 4 + it).toInt() and 0xFF }

/**
 * Each Int is narrowed with toByte, so only its low 8 bits are stored; 255 is stored as -1 and
 * color turns it back into 255 with and 0xFF.
 */
fun nativeOf(vararg bytes: Int) = NativeBuffer(bytes.size).apply { bytes.forEachIndexed { i, b -> buffer!!.put(i, b.toByte()) } }

/**
 * Each float takes 4 bytes in the ByteBuffer's byte order, so the 18 floats of a triangle need 72
 * bytes.
 */
fun nativeOf(floats: FloatArray) = NativeBuffer(floats.size * 4).apply { buffer!!.asFloatBuffer().put(floats) }

/** Collects what Print logs while block runs. */
fun logged(block: () -> Unit): List<String> {
    val messages = mutableListOf<String>()
    val logger = Logger { _, _, message, _ -> messages += message }
    Print.loggers += logger
    // The logger is removed in finally, so a throwing block does not leave it in the shared
    // Print.loggers list.
    try { block() } finally { Print.loggers -= logger }
    return messages
}

/**
 * A real ShadyApp's window and context, SIZE x SIZE with a blue clear colour, current on the test
 * thread for each test.
 */
abstract class GlTest {
    /**
     * JUnit Jupiter makes a new instance per test method by default, so each test gets its own
     * ShadyApp.
     */
    val app = ShadyApp(RenderContextInfo(applicationName = "test", width = SIZE, height = SIZE, clearColor = Float4(0f, 0f, 1f, 1f)))
    val context get() = app.context

    /**
     * The window is created before the context, and destroyGl tears them down in the reverse
     * order.
     */
    @BeforeEach
    fun createGl() = runBlocking { app.window.create(); context.create() }

    @AfterEach
    fun destroyGl() = runBlocking { context.destroy(); app.window.destroy() }

    /**
     * Each call writes a new temp file that is deleted when the JVM exits, because ShaderInfo
     * takes a file path, not source text.
     */
    fun source(text: String) = File.createTempFile("shader", ".glsl").apply { deleteOnExit(); writeText(text) }

    /**
     * The name joins the stage and the text's hash code, so the same source under the same stage
     * always gets the same name.
     */
    suspend fun shader(stage: ShaderStage, text: String): Shader =
        context.createShader(ShaderInfo("$stage${text.hashCode()}", stage, source(text).path))

    /** Colour per vertex, as the example's shaders take it. */
    suspend fun vertexShader() = context.createShader(ShaderInfo("vert", ShaderStage.VERTEX, "example/shaders/triangle.vert"))

    /**
     * This is the fragment shader that pipeline uses when no fragment is passed.
     */
    suspend fun colorShader() = context.createShader(ShaderInfo("frag", ShaderStage.FRAGMENT, "example/shaders/triangle.frag"))

    /** A triangle of one colour; the default one covers the whole viewport. */
    suspend fun triangle(
        name: String = "triangle", r: Float = 1f, g: Float = 0f, b: Float = 0f,
        corners: FloatArray = floatArrayOf(-1f, -1f, 3f, -1f, -1f, 3f)
    ): VertexBuffer {
        // Three vertices, each read as two attributes: position x, y, z and then colour r, g, b.
        // The default corners (-1,-1), (3,-1) and (-1,3) give a hypotenuse along x + y = 2, which
        // passes through (1,1), so the whole -1 to 1 clip square lies inside.
        val buffer = context.createVertexBuffer(VertexBufferInfo(name, listOf(Attribute(0), Attribute(1)), 3))
        val c = corners
        // z is fixed at 0 and the same colour repeats for all three vertices, giving 18 floats.
        buffer.write(nativeOf(floatArrayOf(c[0], c[1], 0f, r, g, b, c[2], c[3], 0f, r, g, b, c[4], c[5], 0f, r, g, b)))
        return buffer
    }

    /**
     * transform can change any field of the info before creation; the default returns it
     * unchanged, with a viewport covering the full SIZE square.
     */
    suspend fun pipeline(
        vertices: BufferHandle, fragment: Shader? = null, name: String = "pipeline",
        transform: (RenderPipelineInfo) -> RenderPipelineInfo = { it }
    ): RenderPipeline = context.createRenderPipeline(
        transform(RenderPipelineInfo(
            name = name, vertexShader = vertexShader().handle, fragmentShader = (fragment ?: colorShader()).handle,
            vertexBuffer = vertices, viewportWidth = SIZE.toFloat(), viewportHeight = SIZE.toFloat()
        ))
    )

    /** Records one frame through block and reads the window's frame back, bottom row first. */
    fun frame(block: suspend (CommandBuffer) -> Unit): ByteBuffer = runBlocking {
        // The !! makes the test fail at once with an exception if beginFrame returns null.
        val cmd = context.beginFrame(0)!!
        block(cmd)
        context.endFrame(0)
        val pixels = NativeBuffer(SIZE * SIZE * 4)
        // The whole SIZE square is read from (0,0) as RGBA8 at 4 bytes per pixel, so pixels holds
        // 64 * 64 * 4 = 16384 bytes.
        context.readFrame(0, 0, 0, SIZE, SIZE, TextureFormat.FORMAT_RGBA8, pixels)
        pixels.buffer!!
    }

    /** One swapchain pass that draws 3 vertices with pipeline. */
    fun draw(pipeline: RenderPipeline, draw: (CommandBuffer) -> Unit = { it.draw(3) }) = frame { cmd ->
        cmd.beginSwapchainPass()
        cmd.setRenderPipeline(pipeline, 0)
        // A caller's draw replaces the default of 3 vertices, which is one triangle.
        draw(cmd)
        cmd.endSwapchainPass()
    }
}
