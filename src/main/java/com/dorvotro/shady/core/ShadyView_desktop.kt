/*
 * Shows a ShadyApp window's bitmap in a full-size, transparent Compose view and sends pointer
 * input to that window. The bitmap is collected from the window as Compose state, so the Canvas
 * can pick up each new value. Press, release, move and scroll events go to the window's handlers,
 * and the app is finished when the view leaves the composition.
 */
package com.dorvotro.shady.core

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

@Composable
fun ShadyView(app: ShadyApp) {
    // Collecting as state lets the Canvas below redraw when the window publishes a new bitmap.
    val bitmap by app.window.imageBitmap.collectAsState()

    // Keyed on Unit, so the effect is set up once and finish runs only on disposal.
    DisposableEffect(Unit) {
        onDispose {
            app.finish()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            // Clears the area behind the view so it stays fully transparent
            .drawBehind {
                drawRect(
                    color = Color.Transparent,
                    size = size,
                    blendMode = BlendMode.Clear
                )
            }
            .onPointerEvent(PointerEventType.Press) {
                // Press events with no button are dropped.
                it.button?.let { button -> app.window.onMousePress(button) }
            }
            .onPointerEvent(PointerEventType.Release) {
                it.button?.let { button -> app.window.onMouseRelease(button) }
            }
            .onPointerEvent(PointerEventType.Move) {
                // Only the first pointer change is used.
                val pos = it.changes.first().position
                app.window.onMouseMove(pos.x, pos.y)
            }
            .onPointerEvent(PointerEventType.Scroll) {
                val delta = it.changes.first().scrollDelta
                app.window.onMouseScroll(delta.x, delta.y)
            }
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // Nothing is drawn until the window has published a bitmap. The draw copies it, under
            // the window's lock, so the loop never reallocates it meanwhile.
            bitmap?.let { synchronized(app.window) { drawImage(it) } }
        }
        // Runs whenever this content lambda is composed, not on each drawn frame.
        app.updateCompose()
    }
}
