/*
 * Holds a window's bounds, title and listener list, and wraps the GLFW calls that poll events and
 * present frames; subclasses may override both calls.
 */
package com.dorvotro.shady.window

import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.event.EventListener
import org.lwjgl.glfw.GLFW.glfwGetCurrentContext
import org.lwjgl.glfw.GLFW.glfwPollEvents
import org.lwjgl.glfw.GLFW.glfwSwapBuffers

/**
 * Bounds and title come from the info; the title is the application name.
 */
open class BaseWindow(info: RenderContextInfo) {
  /**
   * The bounds are copied from the info once and can change freely afterwards.
   */
  var x: Int = info.x
  var y: Int = info.y
  var width: Int = info.width
  var height: Int = info.height
  val title: String = info.applicationName

  /**
   * Internal, so only code inside this module adds or removes listeners.
   */
  internal val eventListeners: MutableList<EventListener> = mutableListOf()

  open suspend fun pollEvents() {
    glfwPollEvents()
  }

  /** Presents the current context's back buffer. */
  open suspend fun swapBuffers() {
    // Acts on whichever GLFW context is current on the calling thread, so it has to run on the
    // thread that owns the context.
    glfwSwapBuffers(glfwGetCurrentContext())
  }
}
