/*
 * Defines the callbacks that a window sends its key, mouse and window events to. Because every
 * method has an empty default, an implementer overrides only the events it cares about;
 * PrintingListener overrides all of them.
 */
package com.dorvotro.shady.event

/**
 * Receives the input and window events of a window; every callback does nothing by default.
 */
interface EventListener {
    fun onKeyTyped(char: Char) {}

    fun onKeyPressed(keyCode: KeyCode, repeat: Boolean) {}

    fun onKeyReleased(keyCode: KeyCode) {}

    fun onMousePressed(mouseCode: MouseCode, repeat: Boolean) {}

    fun onMouseReleased(mouseCode: MouseCode) {}

    fun onMouseMove(x: Float, y: Float) {}

    fun onMouseScroll(x: Float, y: Float) {}

    fun onWindowMoved(x: Int, y: Int) {}

    fun onWindowResized(width: Int, height: Int) {}

    fun onWindowClosed() {}
}
