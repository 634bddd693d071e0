/*
 * Describes a compute pipeline: a name, an optional compute shader and its binding layouts.
 */
package com.dorvotro.shady.backend

data class ComputePipelineInfo(
    val name: String = "",
    val computeShader: ShaderHandle? = null,
    val bindingLayouts: List<BindingLayoutHandle> = emptyList(),
)
