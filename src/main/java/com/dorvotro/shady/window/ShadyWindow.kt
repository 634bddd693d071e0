/*
 * Runs a hidden GLFW window whose OpenGL context renders frames, reads each frame back into CPU
 * memory, and publishes it as a Compose ImageBitmap. It also feeds Compose window geometry and
 * input back to the listeners. create sets up GLFW, the window and the pixel buffers. pollEvents
 * syncs the Compose WindowState into the stored geometry and triggers a move or resize.
 * swapBuffers has the context write the frame into WindowPixels memory, which a Skia Image wraps
 * without copying, then draws that image flipped into a reusable Bitmap. Compose key and pointer
 * events are translated to KeyCode and MouseCode and forwarded to every listener.
 */
package com.dorvotro.shady.window

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.window.WindowState

import com.dorvotro.print.Print
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.event.KeyCode
import com.dorvotro.shady.event.MouseCode
import com.dorvotro.shady.frontend.ShadyContext

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.impl.Managed
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.system.Configuration
import org.lwjgl.system.MemoryUtil.NULL

/**
 * Until create succeeds, windowPixels and image stay null and swapBuffers returns without
 * publishing anything.
 */
public class ShadyWindow(
  private val context: ShadyContext,
  info: RenderContextInfo
) : BaseWindow(info) {
  
  /**
   * Volatile so that a value assigned on another thread is seen by checkComposeState. While it is
   * null, no geometry is synced.
   */
  @Volatile
  public var windowState: WindowState? = null
  
  /**
   * Holds null until the first successful swapBuffers. After that, each frame wraps the same Skia
   * bitmap, which createPixels reallocates on resize.
   */
  public val imageBitmap: MutableStateFlow<ImageBitmap?> = MutableStateFlow(null)
  public val finished: MutableStateFlow<Boolean> = MutableStateFlow(false)
  /**
   * Set by both destroy and onWindowClose.
   */
  public var isClosed: Boolean = false
    private set
  
  /**
   * NULL means no window. create leaves it NULL when GLFW or the window fails to start.
   */
  private var handle = 0L
  /**
   * Owns the native pixel memory that imageData and image point at without copying.
   */
  private var windowPixels: WindowPixels? = null
  private var image: Image? = null
  private var imageInfo: ImageInfo? = null
  private var imageData: Data? = null
  /**
   * The destination that each frame is drawn into upright. It is the pixel source behind every
   * published imageBitmap.
   */
  private val bitmap: Bitmap = Bitmap()
  
  @Suppress("INVISIBLE_MEMBER")
  public fun create() {
    // Must be set before the first GLFW call loads the native library, since it chooses which
    // library LWJGL loads.
    Configuration.GLFW_LIBRARY_NAME.set("glfw_async")
    
    // On failure create returns with handle still NULL and no pixels, so later swaps do nothing.
    if (!glfwInit()) {
      Print.e(TAG) { "Failed to initialize GLFW" }
      return
    }
    
    // Requests an OpenGL 4.0 core-profile context.
    glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4)
    glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 0)
    glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE)
    
    glfwWindowHint(GLFW_RESIZABLE, GLFW_TRUE)
    // The window is never shown; its framebuffer is only read back.
    glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE)
    glfwWindowHint(GLFW_DOUBLEBUFFER, GLFW_TRUE)
    
    // Uses the size and title held by BaseWindow.
    handle = glfwCreateWindow(width, height, title, NULL, NULL)
    
    if (handle == NULL) {
      glfwTerminate()
      Print.e(TAG) { "Failed to create GLFW window" }
      return
    }
    
    // The context must be current on this thread before createPixels swaps buffers and before
    // frames are read.
    glfwMakeContextCurrent(handle)
    createPixels(width, height)
  }
  
  public fun destroy() {
    isClosed = true
    // The image and the data it wraps are closed before the pixel memory they point at is freed.
    image?.close()
    image = null
    imageData?.close()
    imageData = null
    windowPixels?.release()
    windowPixels = null
    
    if (handle != NULL) {
      glfwDestroyWindow(handle)
      handle = NULL
    }
    // Called even when create failed or the window is already gone.
    glfwTerminate()
  }
  
  override suspend fun pollEvents() {
    super.pollEvents()
    // Compose geometry is compared once per poll, after the base class has polled.
    checkComposeState()
  }
  
  override suspend fun swapBuffers() {
    // A no-op until createPixels has run.
    val pixels = windowPixels ?: return
    
    // The whole frame is copied from the origin into the memory that image wraps, so image shows
    // the new frame with no further upload.
    context.readFrame(
      0, 0, 0, pixels.width, pixels.height,
      pixels.textureFormat,
      pixels.external
    )
    
    val canvas = Canvas(bitmap)
    val bitmapImage = image ?: return
    
    // glReadPixels returns the rows bottom-up, so the frame is drawn flipped vertically.
    canvas.scale(1f, -1f)
    // Together with the scale this maps a source row y to height minus y. With a height of 600,
    // row 0 lands at 600 and row 600 at 0.
    canvas.translate(0f, -pixels.height.toFloat())
    canvas.drawImage(bitmapImage, 0f, 0f)
    canvas.close()
    // The bitmap is drawn into every frame, so it stays mutable and its generation changes: a
    // draw then copies the current frame, and no cache keeps an earlier one.
    bitmap.notifyPixelsChanged()
    
    // Publishes a wrapper of the shared bitmap; collectors read it from imageBitmap.
    imageBitmap.value = bitmap.asComposeImageBitmap()
  }
  
  private fun createPixels(width: Int, height: Int) {
    // The hidden window's default framebuffer, which frames are read from, follows its size; a
    // window manager applies the new size when it gets to it, so the size is awaited, for at most a
    // second, before the swap at which Mesa takes it.
    if (handle != NULL) {
      glfwSetWindowSize(handle, width, height)
      val framebufferWidth = IntArray(1)
      val framebufferHeight = IntArray(1)
      val deadline = System.nanoTime() + 1_000_000_000L
      do {
        glfwGetFramebufferSize(handle, framebufferWidth, framebufferHeight)
        val resized = framebufferWidth[0] == width && framebufferHeight[0] == height
        if (!resized) Thread.sleep(1)
      } while (!resized && System.nanoTime() < deadline)
      glfwSwapBuffers(handle)
    }
    // The first call allocates the buffer, and later calls resize the same object.
    if (windowPixels == null)
      windowPixels = WindowPixels(width, height)
    else
      windowPixels?.resize(width, height)
    
    val pixels = windowPixels ?: return
    
    // Four bytes per pixel, matching the byte count and row stride used below.
    imageInfo = ImageInfo(
      width = pixels.width,
      height = pixels.height,
      colorType = ColorType.RGBA_8888,
      alphaType = ColorAlphaType.PREMUL
    )
    // The old wrappers are closed before new ones are built over the current address and size.
    image?.close()
    imageData?.close()
    
    // The pixel memory is owned by WindowPixels, so the wrapper must not free it
    imageData = Data.makeWithoutCopy(
      pixels.external.address,
      pixels.width * pixels.height * 4,
      object : Managed(pixels.external.address, 0, false) {}
    )
    // imageInfo and imageData were assigned just above, so the non-null assertions hold.
    image = Image.makeRaster(imageInfo!!, imageData!!, pixels.width * 4)
    // The bitmap that swapBuffers draws into is reallocated at the new size, under the lock that
    // ShadyView holds while it copies the published bitmap on the UI thread.
    synchronized(this) {
      // Uses the native 32-bit layout at the new size.
      bitmap.allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.PREMUL))
    }
  }
  
  /**
   * Dp values are rounded to whole pixels, so a width of 799.6 becomes 800 and counts as a change
   * only if that differs from the stored width.
   */
  private suspend fun checkComposeState() {
    val state = windowState ?: return
    val newX = state.position.x.value.roundToInt()
    val newY = state.position.y.value.roundToInt()
    val newWidth = state.size.width.value.roundToInt()
    val newHeight = state.size.height.value.roundToInt()
    
    val updatedPos = (this.x != newX) || (this.y != newY)
    val updatedSize = (this.width != newWidth) || (this.height != newHeight)
    
    if (updatedPos) {
      this.onWindowMove(newX, newY)
    }
    
    if (updatedSize) {
      // The pixel buffers are rebuilt and listeners told before the render context itself is
      // resized.
      this.onWindowResized(newWidth, newHeight)
      this.context.resize(0, 0, newWidth, newHeight)
    }
    
    // The fields are updated only after the callbacks, so listeners still read the old geometry
    // from them while being notified.
    this.x = newX
    this.y = newY
    this.width = newWidth
    this.height = newHeight
  }
  
  /**
   * Only marks the window closed and notifies listeners. Freeing is left to destroy.
   */
  public fun onWindowClose() {
    isClosed = true
    eventListeners.forEach { it.onWindowClosed() }
  }
  
  public fun onWindowMove(x: Int, y: Int) {
    eventListeners.forEach { it.onWindowMoved(x, y) }
  }
  
  public fun onWindowResized(width: Int, height: Int) {
    // Buffers are reallocated before listeners hear of the resize, so they already see the new
    // size.
    createPixels(width, height)
    eventListeners.forEach { it.onWindowResized(width, height) }
  }
  
  /**
   * Always returns true, so Compose treats every key event as consumed.
   */
  public fun onKeyEvent(keyEvent: KeyEvent): Boolean {
    when (keyEvent.type) {
      KeyEventType.KeyDown -> {
        // A key with a code point is reported only as typed, never as pressed; KeyUp always
        // reports a release. The desktop gives keys without one 0xFFFF (CHAR_UNDEFINED), not 0.
        val codePoint = keyEvent.utf16CodePoint
        if (codePoint != 0 && codePoint != 0xFFFF)
          eventListeners.forEach { it.onKeyTyped(codePoint.toChar()) }
        else
          eventListeners.forEach { it.onKeyPressed(keyEvent.key.toKeyCode(), repeat = false) /* TODO repeat */ }
      }
      KeyEventType.KeyUp -> {
        // A key such as a letter has no mapping in toKeyCode, so its release is reported as
        // KeyCode.Null.
        eventListeners.forEach { it.onKeyReleased(keyEvent.key.toKeyCode()) }
      }
    }
    return true
  }
  
  public fun onMousePress(button: PointerButton) {
    eventListeners.forEach { it.onMousePressed(button.toMouseCode(), repeat = false) /* TODO repeat */ }
  }
  
  public fun onMouseRelease(button: PointerButton) {
    eventListeners.forEach { it.onMouseReleased(button.toMouseCode()) }
  }
  
  public fun onMouseMove(x: Float, y: Float) {
    eventListeners.forEach { it.onMouseMove(x, y) }
  }
  
  public fun onMouseScroll(x: Float, y: Float) {
    eventListeners.forEach { it.onMouseScroll(x, y) }
  }
  
  /**
   * Matches on the numeric key code; any key not listed, such as letters and digits, maps to
   * KeyCode.Null.
   */
  private fun Key.toKeyCode(): KeyCode {
    return when (this.keyCode) {
      Key.Spacebar.keyCode -> KeyCode.Space
      Key.Escape.keyCode -> KeyCode.Esc
      Key.Enter.keyCode -> KeyCode.Enter
      Key.Tab.keyCode -> KeyCode.Tab
      Key.Backspace.keyCode -> KeyCode.Backspace
      Key.Insert.keyCode -> KeyCode.Insert
      Key.Delete.keyCode -> KeyCode.Delete
      Key.DirectionRight.keyCode -> KeyCode.Right
      Key.DirectionLeft.keyCode -> KeyCode.Left
      Key.DirectionDown.keyCode -> KeyCode.Down
      Key.DirectionUp.keyCode -> KeyCode.Up
      Key.PageUp.keyCode -> KeyCode.PageUp
      Key.PageDown.keyCode -> KeyCode.PageDown
      Key.MoveHome.keyCode -> KeyCode.Home
      Key.MoveEnd.keyCode -> KeyCode.End
      Key.CapsLock.keyCode -> KeyCode.CapsLock
      Key.ScrollLock.keyCode -> KeyCode.ScrollLock
      Key.NumLock.keyCode -> KeyCode.NumLock
      Key.PrintScreen.keyCode -> KeyCode.PrintScreen
      Key.MediaPause.keyCode -> KeyCode.Pause
      Key.F1.keyCode -> KeyCode.F1
      Key.F2.keyCode -> KeyCode.F2
      Key.F3.keyCode -> KeyCode.F3
      Key.F4.keyCode -> KeyCode.F4
      Key.F5.keyCode -> KeyCode.F5
      Key.F6.keyCode -> KeyCode.F6
      Key.F7.keyCode -> KeyCode.F7
      Key.F8.keyCode -> KeyCode.F8
      Key.F9.keyCode -> KeyCode.F9
      Key.F10.keyCode -> KeyCode.F10
      Key.F11.keyCode -> KeyCode.F11
      Key.F12.keyCode -> KeyCode.F12
      Key.NumPad0.keyCode -> KeyCode.KP0
      Key.NumPad1.keyCode -> KeyCode.KP1
      Key.NumPad2.keyCode -> KeyCode.KP2
      Key.NumPad3.keyCode -> KeyCode.KP3
      Key.NumPad4.keyCode -> KeyCode.KP4
      Key.NumPad5.keyCode -> KeyCode.KP5
      Key.NumPad6.keyCode -> KeyCode.KP6
      Key.NumPad7.keyCode -> KeyCode.KP7
      Key.NumPad8.keyCode -> KeyCode.KP8
      Key.NumPad9.keyCode -> KeyCode.KP9
      Key.NumPadDivide.keyCode -> KeyCode.KPDivide
      Key.NumPadMultiply.keyCode -> KeyCode.KPMultiply
      Key.NumPadSubtract.keyCode -> KeyCode.KPSubtract
      Key.NumPadAdd.keyCode -> KeyCode.KPAdd
      Key.NumPadEnter.keyCode -> KeyCode.KPEnter
      Key.NumPadEquals.keyCode -> KeyCode.KPEqual
      Key.ShiftLeft.keyCode -> KeyCode.LeftShift
      Key.CtrlLeft.keyCode -> KeyCode.LeftControl
      Key.AltLeft.keyCode -> KeyCode.LeftAlt
      Key.ShiftRight.keyCode -> KeyCode.RightShift
      Key.CtrlRight.keyCode -> KeyCode.RightControl
      Key.AltRight.keyCode -> KeyCode.RightAlt
      Key.Menu.keyCode -> KeyCode.Menu
      else -> KeyCode.Null
    }
  }
  
  /**
   * Any other button, such as back or forward, maps to MouseCode.None.
   */
  private fun PointerButton.toMouseCode(): MouseCode {
    return when(this) {
      PointerButton.Tertiary -> MouseCode.Middle
      PointerButton.Primary -> MouseCode.Left
      PointerButton.Secondary -> MouseCode.Right
      else -> MouseCode.None
    }
  }
  
  public companion object {
    /**
     * Tag for the error messages printed when create fails.
     */
    private const val TAG = "ShadyWindow"
  }
}
