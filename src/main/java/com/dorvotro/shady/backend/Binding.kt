/*
 * Describes one binding slot by type, stage mask, set, index and count.
 */
package com.dorvotro.shady.backend

data class Binding(
    val type: BindingType = BindingType.UNIFORM_BUFFER,
    val shaderStages: Int = 0,
    val set: Int = 0,
    val binding: Int = 0,
    val count: Int = 1,
) {
  var resource: ResourceId? = null

  /**
   * The resource is declared outside the primary constructor, so equals, hashCode and copy ignore
   * it.
   */
  constructor(type: BindingType, shaderStages: Int, set: Int, binding: Int, count: Int, resource: ResourceId?): this(type, shaderStages, set, binding, count) {
    this.resource = resource
  }
}
