/*
 * Maps blend operations to GL blend-equation constants; MIN and MAX come from GLES30, the other
 * three from GLES20.
 */
package com.dorvotro.shady.backend

import android.opengl.GLES20.GL_FUNC_ADD
import android.opengl.GLES20.GL_FUNC_REVERSE_SUBTRACT
import android.opengl.GLES20.GL_FUNC_SUBTRACT
import android.opengl.GLES30.GL_MAX
import android.opengl.GLES30.GL_MIN

enum class BlendOp(val rawValue: Int) {
  ADD(GL_FUNC_ADD),
  SUBTRACT(GL_FUNC_SUBTRACT),
  REVERSE_SUBTRACT(GL_FUNC_REVERSE_SUBTRACT),
  MIN(GL_MIN),
  MAX(GL_MAX)
}
