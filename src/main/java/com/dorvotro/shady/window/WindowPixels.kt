/*
 * Owns native memory for one RGBA8 frame and reallocates it whenever the size changes.
 */
package com.dorvotro.shady.window

import com.dorvotro.shady.backend.TextureFormat
import com.dorvotro.std.memory.NativeBuffer

/**
 * Native RGBA memory that a frame of width x height is read back into, 4 bytes a pixel.
 */
class WindowPixels(width: Int, height: Int) {
  var width: Int = width
    private set
  var height: Int = height
    private set
  val textureFormat: TextureFormat = TextureFormat.FORMAT_RGBA8
  /**
   * For example, a 64 by 32 frame takes 64 × 32 × 4 = 8192 bytes.
   */
  var external: NativeBuffer = NativeBuffer(width * height * 4)
    private set

  fun resize(width: Int, height: Int) {
    // The old memory is freed before new memory is allocated, so any reference kept to the
    // previous external buffer no longer points at live memory.
    release()
    this.width = width
    this.height = height
    external = NativeBuffer(width * height * 4)
  }

  fun release() {
    external.free()
  }
}
