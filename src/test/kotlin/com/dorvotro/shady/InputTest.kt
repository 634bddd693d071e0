/*
 * Drives a ShadyWindow's platform callbacks directly, with neither window nor context created, and
 * records each EventListener call as a string. The expected list shows how Compose keys and
 * pointer buttons map to KeyCode and MouseCode names. It also shows that a key carrying a real
 * character yields only a typed event, and that a close callback both notifies and marks the
 * window closed.
 */
package com.dorvotro.shady

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.event.EventListener
import com.dorvotro.shady.event.KeyCode
import com.dorvotro.shady.event.MouseCode
import com.dorvotro.shady.frontend.ShadyContext
import com.dorvotro.shady.window.ShadyWindow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(InternalComposeUiApi::class)
class InputTest {
    @Test
    fun windowCallbacksReachTheListenerWithMappedCodes() {
        val info = RenderContextInfo()
        // Only the callback mapping runs here; create is never called on the window or the
        // context.
        val window = ShadyWindow(ShadyContext(info), info)
        val events = mutableListOf<String>()
        window.eventListeners += object : EventListener {
            override fun onKeyTyped(char: Char) { events += "typed $char" }
            override fun onKeyPressed(keyCode: KeyCode, repeat: Boolean) { events += "pressed $keyCode" }
            override fun onKeyReleased(keyCode: KeyCode) { events += "released $keyCode" }
            override fun onMousePressed(mouseCode: MouseCode, repeat: Boolean) { events += "pressed $mouseCode" }
            override fun onMouseReleased(mouseCode: MouseCode) { events += "released $mouseCode" }
            override fun onMouseMove(x: Float, y: Float) { events += "move $x $y" }
            override fun onMouseScroll(x: Float, y: Float) { events += "scroll $x $y" }
            override fun onWindowMoved(x: Int, y: Int) { events += "moved $x $y" }
            override fun onWindowResized(width: Int, height: Int) { events += "resized $width $height" }
            override fun onWindowClosed() { events += "closed" }
        }
        // 'a' has a character, so the expected list holds just "typed a" and no press of A.
        window.onKeyEvent(KeyEvent(Key.A, KeyEventType.KeyDown, 'a'.code))
        // The desktop sends keys without a character with code point 0xFFFF.
        window.onKeyEvent(KeyEvent(Key.MoveHome, KeyEventType.KeyDown, 0xFFFF))
        // A code point of 0, like 0xFFFF, counts as no character and produces a press.
        window.onKeyEvent(KeyEvent(Key.F1, KeyEventType.KeyDown, 0))
        window.onKeyEvent(KeyEvent(Key.MoveEnd, KeyEventType.KeyUp, 0xFFFF))
        // Secondary maps to Right and Tertiary to Middle, as the expected list shows.
        window.onMousePress(PointerButton.Secondary)
        window.onMouseRelease(PointerButton.Tertiary)
        window.onMouseMove(1f, 2f)
        window.onMouseScroll(0f, -1f)
        window.onWindowMove(3, 4)
        window.onWindowResized(8, 6)
        // Closing notifies the listener and sets isClosed, which the last assert checks.
        window.onWindowClose()
        assertEquals(
            listOf("typed a", "pressed Home", "pressed F1", "released End", "pressed Right", "released Middle",
                "move 1.0 2.0", "scroll 0.0 -1.0", "moved 3 4", "resized 8 6", "closed"),
            events
        )
        assertTrue(window.isClosed)
    }
}
