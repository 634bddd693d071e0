/*
 * Maps attribute formats to GL component types; all four map to GL_FLOAT.
 */
package com.dorvotro.shady.backend

import android.opengl.GLES20.GL_FLOAT

enum class AttributeFormat(val rawValue: Int) {
  FLOAT(GL_FLOAT),
  FLOAT2(GL_FLOAT),
  FLOAT3(GL_FLOAT),
  FLOAT4(GL_FLOAT),
}
