/*
 * Renders an FPS overlay node into an offscreen 200 by 40 Compose image and compares the raw
 * pixels. It checks that the shown rate drops its fraction and that a longer number reaches
 * further right.
 */
package com.dorvotro.shady

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.text.rememberTextMeasurer
import com.dorvotro.shady.core.FpsModifierNode
import com.dorvotro.shady.core.addFpsNode
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FpsTest {
    private fun render(fps: Double): IntArray {
        val node = FpsModifierNode { fps }
        val scene = ImageComposeScene(200, 40) {
            Box(Modifier.fillMaxSize().addFpsNode(node, rememberTextMeasurer()))
        }
        try {
            // The pixel buffer is row-major with width 200, which is why textEnd indexes it as y *
            // 200 + x.
            return scene.render().toComposeImageBitmap().toPixelMap().buffer
        } finally {
            // The scene is closed in finally, so it is released even when rendering throws.
            scene.close()
        }
    }

    /** The rightmost column that holds a drawn pixel. */
    private fun IntArray.textEnd() = (0 until 200).last { x -> (0 until 40).any { y -> this[y * 200 + x] != 0 } }

    @Test
    fun drawsTheTruncatedRateOverTheContent() {
        val drawn = render(59.9)
        // Identical pixels for 59.9 and 59.0 show the fraction is cut off, not rounded up to 60.
        assertArrayEquals(render(59.0), drawn)
        // 59999 has more digits than 59, so its rightmost drawn column lies further right.
        assertTrue(render(59999.0).textEnd() > drawn.textEnd())
    }
}
