package com.dorvotro.shady.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

/**
 * Draws an FPS counter over the content. The rate is truncated, not rounded: 59.9 shows as "FPS:
 * 59".
 */
class FpsModifierNode(
    var fpsProvider: () -> Double
) : Modifier.Node(), DrawModifierNode {

    // Set by FpsElement on create() and update().
    var textMeasurer: TextMeasurer? = null

    private val textStyle = TextStyle(
        color = Color.White,
        fontSize = 20.sp,
        textAlign = TextAlign.Center
    )

    override fun ContentDrawScope.draw() {
        // First, ensure the UI content underneath is rendered
        drawContent()

        // Draw the FPS text only once a textMeasurer has been set.
        textMeasurer?.let { measurer ->
            val fpsText = "FPS: ${fpsProvider().toInt()}"
            // This measurement happens on every draw frame.
            val textLayoutResult = measurer.measure(
                text = fpsText,
                style = textStyle
            )

            // Drawn at the top-left origin. The box is the measured text size, so centring applies
            // only within the text's own width.
            this.drawText(
                textMeasurer = measurer,
                text = fpsText,
                style = textStyle,
                size = textLayoutResult.size.toSize()
            )
        }
    }
}
