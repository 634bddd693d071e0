/*
 * Resource pairing a BindingInfo with a handle and a validator set by the context's debug flag.
 */
package com.dorvotro.shady.backend

class BindingLayout(
    context: RenderContext,
    val info: BindingInfo,
) : Resource {
  companion object {
    private const val TAG = "GLBindingLayout"
  }
  /**
   * The handle shares this info object, so the handle exposes the same bindings.
   */
  val handle = BindingLayoutHandle().also { it.info = info }
  private val validation = GLValidation(TAG, context.info.isDebug)

  fun flushInfo() {}

  override suspend fun create() {}

  override suspend fun destroy() {}
}
