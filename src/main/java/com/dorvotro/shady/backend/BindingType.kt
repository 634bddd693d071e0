/*
 * Maps binding kinds to GL constants; dynamic variants reuse their base constant and both texture
 * kinds share GL_TEXTURE, so rawValue cannot tell them apart.
 */
package com.dorvotro.shady.backend

import android.opengl.GLES20.GL_TEXTURE
import android.opengl.GLES30.GL_SAMPLER_BINDING
import android.opengl.GLES30.GL_UNIFORM_BUFFER
import android.opengl.GLES31.GL_SHADER_STORAGE_BUFFER

enum class BindingType(val rawValue: Int) {
  UNIFORM_BUFFER(GL_UNIFORM_BUFFER),
  UNIFORM_BUFFER_DYNAMIC(GL_UNIFORM_BUFFER),
  STORAGE_BUFFER(GL_SHADER_STORAGE_BUFFER),
  STORAGE_BUFFER_DYNAMIC(GL_SHADER_STORAGE_BUFFER),
  TEXTURE(GL_TEXTURE),
  SAMPLER(GL_SAMPLER_BINDING),
  TEXTURE_SAMPLER(GL_TEXTURE)
}
