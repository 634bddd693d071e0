/*
 * Runs whole ShadyApp instances and checks three things: lifecycle order, adding and removing
 * renderers, and resize, all through the frames the window publishes. Each test calls run, polls
 * the published ImageBitmap with awaitUntil or waits on window.finished, and then calls finish so
 * the loop stops before the next test. Colours are read at fractions of the SIZE square, with the
 * top row first.
 */
package com.dorvotro.shady

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toPixelMap
import com.dorvotro.shady.backend.CommandBuffer
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.core.ShadyApp
import com.dorvotro.shady.example.TriangleRenderer
import com.dorvotro.shady.frontend.ShadyContext
import com.dorvotro.shady.frontend.ShadyRenderer
import com.dorvotro.std.math.vectors.Float4
import java.util.Collections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect

class AppTest {
    /**
     * The clear colour is blue, so any pixel that is not blue was drawn by a renderer.
     */
    private val info = RenderContextInfo(applicationName = "app", width = SIZE, height = SIZE, clearColor = Float4(0f, 0f, 1f, 1f))

    /**
     * Waits until window.finished emits true. After 30 seconds withTimeout throws, which fails the
     * test.
     */
    private fun ShadyApp.awaitFinished() = runBlocking { withTimeout(30_000) { window.finished.first { it } } }

    /** The published frame's colour at x, y of its width and height; the top row comes first. */
    private fun ShadyApp.published(x: Double, y: Double) = window.imageBitmap.value?.toPixelMap()?.get((x * SIZE).toInt(), (y * SIZE).toInt())

    @Test
    fun runCallsOnCreateThenOnUpdateEachFrameAndFinishOrAFailingUpdateDestroys() {
        // Synchronized because the app appends from its own loop while the test thread reads the
        // list.
        val calls = Collections.synchronizedList(mutableListOf<String>())
        val app = object : ShadyApp(info) {
            override fun onCreate() { calls += "create" }
            // Trace: create makes the size 1, and the three updates make it 2, 3 and 4. Only at 4
            // is the size above 3, so finish comes after exactly three updates.
            override fun onUpdate() { calls += "update"; if (calls.size > 3) finish() }
            override fun onDestroy() { calls += "destroy" }
        }
        app.run()
        app.awaitFinished()
        assertEquals(listOf("create", "update", "update", "update", "destroy"), calls)
        // dt must be measured from real frames, not left at the fixed value compared here.
        assertNotEquals(0.01667, app.dt)
        // fps has to be exactly the reciprocal of dt.
        assertEquals(1.0 / app.dt, app.fps)

        calls.clear()
        val failing = object : ShadyApp(info) {
            // With no onCreate override, the throwing update must be the only update, and destroy
            // must still run after it.
            override fun onUpdate() { calls += "update"; error("update failed") }
            override fun onDestroy() { calls += "destroy" }
        }
        failing.run()
        failing.awaitFinished()
        assertEquals(listOf("update", "destroy"), calls)
    }

    @Test
    fun addedRendererShowsInThePublishedFrameUntilRemoved() {
        val clear = object : ShadyRenderer {
            override suspend fun create(context: ShadyContext) {}
            override suspend fun destroy(context: ShadyContext) {}
            override suspend fun render(context: ShadyContext, cmd: CommandBuffer, frame: Int, dt: Double) {
                cmd.beginSwapchainPass()
                cmd.endSwapchainPass()
            }
            override suspend fun resize(x: Int, y: Int, width: Int, height: Int) {}
        }
        val triangle = TriangleRenderer()
        val app = ShadyApp(info)
        // clear only opens and closes a swapchain pass, so once triangle is removed the frame
        // still gets cleared to plain blue.
        app.addRenderers(clear, triangle)
        app.run()
        // The frame is published top row first: the apex is up.
        awaitUntil { app.published(0.5, 0.5).let { it != null && it != Color.Blue } }
        // Trace with the triangle's y running from -0.6 to 0.6: 0.25 from the top is NDC y 0.5,
        // where the half-width is 0.6 × (0.6 − 0.5) / 1.2 = 0.05, so x 0.35 (NDC −0.3) lies
        // outside. At 0.75 (NDC y −0.5) the half-width is 0.55, so the same x lies inside.
        assertEquals(Color.Blue, app.published(0.35, 0.25))
        assertNotEquals(Color.Blue, app.published(0.35, 0.75))
        // The frame is recorded, as the view's draw is, and played back later.
        val recorder = PictureRecorder()
        // Draws the current bitmap into a picture recorder, the way the view records its draw.
        recorder.beginRecording(Rect.makeWH(SIZE.toFloat(), SIZE.toFloat())).asComposeCanvas()
            .drawImage(app.window.imageBitmap.value!!, Offset.Zero, Paint())
        val recorded = recorder.finishRecordingAsPicture()

        // After removal only the clear renderer draws, so the centre turns back to blue.
        app.removeRenderers(triangle)
        awaitUntil { app.published(0.5, 0.5) == Color.Blue }
        // The recording keeps the frame it was made of, though later frames are drawn since.
        val replay = ImageBitmap(SIZE, SIZE)
        Canvas(replay).nativeCanvas.drawPicture(recorded)
        // The centre of the replay must still be non-blue, which proves the picture kept the
        // pixels from the moment it was recorded.
        assertNotEquals(Color.Blue, replay.toPixelMap()[SIZE / 2, SIZE / 2])
        // finish followed by awaitFinished stops the loop, so the app does not keep running into
        // the next test.
        app.finish()
        app.awaitFinished()
    }

    @Test
    fun resizeFromOutsideTheLoopReachesTheRenderersAndTheNextFrames() {
        val sizes = Collections.synchronizedList(mutableListOf<List<Int>>())
        // Records every resize it receives so the test can check both the arguments and the number
        // of calls.
        val recorder = object : ShadyRenderer {
            override suspend fun create(context: ShadyContext) {}
            override suspend fun destroy(context: ShadyContext) {}
            override suspend fun render(context: ShadyContext, cmd: CommandBuffer, frame: Int, dt: Double) {}
            override suspend fun resize(x: Int, y: Int, width: Int, height: Int) { sizes += listOf(x, y, width, height) }
        }
        val app = ShadyApp(info)
        app.addRenderers(TriangleRenderer(), recorder)
        app.run()
        awaitUntil { app.published(0.5, 0.5).let { it != null && it != Color.Blue } }

        // Called from the test thread, outside the app's loop.
        app.resize(width = 24, height = 16)
        // The triangle now stands in the 24 x 16 corner at the bottom left.
        awaitUntil { app.published(0.5, 0.5) == Color.Blue }
        // A single entry means the renderers saw this resize exactly once, with origin 0, 0, and
        // got no resize call before it.
        assertEquals(listOf(listOf(0, 0, 24, 16)), sizes)
        // Row SIZE − 9 is eight rows above the bottom, inside the 16-row viewport, and column 12
        // is the middle of its 24 columns, so the triangle covers that pixel. Column 30 is past
        // the viewport's right edge, so only the clear colour is there.
        assertNotEquals(Color.Blue, app.published(12.0 / SIZE, 1 - 9.0 / SIZE))
        assertEquals(Color.Blue, app.published(30.0 / SIZE, 1 - 9.0 / SIZE))
        app.finish()
        app.awaitFinished()
    }

    /**
     * Polls every 20 ms. After 30 seconds, assertTrue fails the test with "timed out".
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(20)
        }
    }
}
